package com.obvavik.publishapi.utils;

import org.jspecify.annotations.Nullable;

/**
 * Logs the progress of a ObvaVik thread.
 */
public interface ThreadLogger {

  /** The list of possible status */
  public enum Status {
    /**
     * Only CANCELLED, FAILED and COMPLETED end polling in ThreadPoller. ERROR does not.
     */
    INITIALISED, INFO, WARNING, ERROR, CANCELLED, FAILED, COMPLETED;

    /** Returns the status matching the given string, or <i>null</i>.
     * <i>null</i> is returned when the status is <i>null</i>, and a default of <i>INFO</i> is returned when it does not match one of the values, excluding <i>null</i>.
     */
    public static @Nullable Status fromString(final @Nullable String st) {
      // Matching ignores case, so "completed" gives COMPLETED. "INFO" has no test of its own: it
      // and any unknown text fall through to INFO, while null stays null.
      if (st == null) return null;
      if ("ERROR".equalsIgnoreCase(st)) return ERROR;
      if ("WARNING".equalsIgnoreCase(st)) return WARNING;
      if ("INITIALISED".equalsIgnoreCase(st)) return INITIALISED;
      if ("CANCELLED".equalsIgnoreCase(st)) return CANCELLED;
      if ("FAILED".equalsIgnoreCase(st)) return FAILED;
      if ("COMPLETED".equalsIgnoreCase(st)) return COMPLETED;
      return INFO;
    }
  }

  /**
   * Logs a new message.
   * 
   * @param status  The status of the new step
   * @param message The message to log
   */
  public void addStatus(Status status, String message);

  /** Indicates that processing is complete and no more messages will be sent.*/
  public void complete();

  /** Returns the final thread response. */
  public @Nullable String getFinalResponse();
  
  /**
   * Sets the ID of thread we're polling. This should not be set if the service
   * call has failed.
   *
   */
  public void setThreadID(String pollid);

  /**
   * Returns the ID of thread we're polling.
   *
   * As the id will be available as soon as it is started, this getter is useful to
   * check if polling is started.
   * 
   */
  public @Nullable String getThreadID();

}
