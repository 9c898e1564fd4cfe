package com.obvavik.publishapi.ant.export;

import org.jspecify.annotations.Nullable;

/**
 * Nested filter element of the export task. Values are kept as given strings and read by
 * ExportTask. Setting indexcomplete makes the group attribute required.
 */
public class Filter {

  /**
   * With
   */
  private @Nullable String with = null;

  /**
   * Without
   */
  private @Nullable String without = null;

  /**
   * Since
   */
  private @Nullable String since = null;

  /**
   * Ranges
   */
  private @Nullable String ranges = null;

  /**
   * Index complete
   */
  private boolean indexcomplete = false;

  /**
   * @param s since
   */
  public void setSince(String s) {
    this.since = s;
  }

  /**
   * @param w with
   */
  public void setWith(String w) {
    this.with = w;
  }

  /**
   * @param r ranges
   */
  public void setRanges(String r) {
    this.ranges = r;
  }

  /**
   * @param w without
   */
  public void setWithout(String w) {
    this.without = w;
  }

  /**
   * @param complete index complete
   */
  public void setIndexComplete(boolean complete) {
    this.indexcomplete = complete;
  }

  /**
   * @return the since
   */
  public @Nullable String getSince() {
    return this.since;
  }

  /**
   * @return the with
   */
  public @Nullable String getWith() {
    return this.with;
  }

  /**
   * @return the without
   */
  public @Nullable String getWithout() {
    return this.without;
  }

  /**
   * @return the indexComplete
   */
  public boolean getIndexComplete() {
    return this.indexcomplete;
  }

  /**
   * @return the ranges
   */
  public @Nullable String getRanges() {
    return this.ranges;
  }
}
