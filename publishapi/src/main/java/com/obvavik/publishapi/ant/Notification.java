/*
 * Holds a subject, content, labels and a notify setting as strings with plain accessors; notify
 * starts as silent while the other three stay null until set.
 */
package com.obvavik.publishapi.ant;

import org.jspecify.annotations.Nullable;

public class Notification {

  @Nullable String subject = null;
  @Nullable String content = null;
  @Nullable String labels = null;
  /**
   * Not marked nullable, so getNotify returns silent unless setNotify is called.
   */
  String notify = "silent";

  public @Nullable String getContent() { return this.content; }
  public @Nullable String getLabels() { return this.labels; }
  public String getNotify() { return this.notify; }
  public @Nullable String getSubject() { return this.subject; }

  public void setContent(String content) { this.content = content; }
  public void setLabels(String labels) { this.labels = labels; }
  public void setNotify(String notify) { this.notify = notify; }
  public void setSubject(String subject) { this.subject = subject; }

}
