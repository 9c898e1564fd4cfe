/*
 * Holds the subject, content, labels and notify setting of a notification as mutable strings, with
 * a getter and setter for each.
 */
package com.obvavik.publishapi.ant;

/**
 * An additional object to represent the subject and content for notifications
 */
public class Notification {

  String subject = null;
  String content = null;
  String labels = null;
  /**
   * Unlike the other fields, which stay null until set, notify starts as "silent".
   */
  String notify = "silent";

  public String getContent() {
    return this.content;
  }

  public String getLabels() {
    return this.labels;
  }

  public String getNotify() {
    return this.notify;
  }

  public String getSubject() {
    return this.subject;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setLabels(String labels) {
    this.labels = labels;
  }

  public void setNotify(String notify) {
    this.notify = notify;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

}
