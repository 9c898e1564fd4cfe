package com.obvavik.publishapi.ant;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * An SLF4J logger writing to the log of an Ant task: error, warn, info, debug and trace go to
 * Ant's error, warning, info, verbose and debug levels.
 */
public final class AntLogger extends LegacyAbstractLogger {

  private static final long serialVersionUID = 1L;

  private final transient Task task;

  private AntLogger(Task task) {
    this.task = task;
    this.name = task.getTaskName();
  }

  /**
   * @param task the task whose log receives the messages
   * @return a logger writing to the log of the task
   */
  public static Logger newInstance(Task task) {
    return new AntLogger(task);
  }

  @Override
  public boolean isTraceEnabled() { return true; }

  @Override
  public boolean isDebugEnabled() { return true; }

  @Override
  public boolean isInfoEnabled() { return true; }

  @Override
  public boolean isWarnEnabled() { return true; }

  @Override
  public boolean isErrorEnabled() { return true; }

  @Override
  protected @Nullable String getFullyQualifiedCallerName() {
    return null;
  }

  @Override
  protected void handleNormalizedLoggingCall(Level level, @Nullable Marker marker, String pattern,
      Object @Nullable [] arguments, @Nullable Throwable throwable) {
    int priority;
    switch (level) {
      case ERROR: priority = Project.MSG_ERR; break;
      case WARN: priority = Project.MSG_WARN; break;
      case INFO: priority = Project.MSG_INFO; break;
      case DEBUG: priority = Project.MSG_VERBOSE; break;
      default: priority = Project.MSG_DEBUG; break;
    }
    this.task.log(MessageFormatter.basicArrayFormat(pattern, arguments), throwable, priority);
  }

}
