/*
 * Writes the progress of a server thread to the "ObvavikAPI" java.util.logging logger, prefixing
 * each line with the ID given to setThreadID, which reads as "null" until it is set. It keeps no
 * final response.
 */
package com.obvavik.publishapi;

import com.obvavik.publishapi.utils.ThreadLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/**
 * A thread logger writing the progress of a ObvaVik thread to the <i>ObvavikAPI</i> logger of
 * <code>java.util.logging</code>.
 */
public class DefaultThreadLogger implements ThreadLogger {

  private final Logger logger = Logger.getLogger("ObvavikAPI");

  private @Nullable String threadID = null;

  @Override
  public void addStatus(@Nullable Status status, String message) {
    // ERROR and FAILED map to SEVERE, WARNING and CANCELLED to WARNING, and any other status,
    // including null, to INFO.
    Level level = status == Status.ERROR || status == Status.FAILED ? Level.SEVERE
        : status == Status.WARNING || status == Status.CANCELLED ? Level.WARNING : Level.INFO;
    this.logger.log(level, "Thread " + this.threadID + " " + status + ": " + message);
  }

  @Override
  public void complete() {
    // At FINE, this line is hidden under the logger's default INFO threshold.
    this.logger.fine("Thread " + this.threadID + " complete");
  }

  @Override
  public @Nullable String getFinalResponse() {
    return null;
  }

  @Override
  public void setThreadID(String threadid) {
    this.threadID = threadid;
  }

  @Override
  public @Nullable String getThreadID() {
    return this.threadID;
  }

}
