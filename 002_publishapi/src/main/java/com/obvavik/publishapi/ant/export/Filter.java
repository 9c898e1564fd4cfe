/*
 * Holds the attributes of a nested filter element: raw with, without, since and ranges strings
 * plus an indexcomplete flag. ExportTask forwards them unparsed to Export.setFiltering and
 * requires a group when indexcomplete is true.
 */
package com.obvavik.publishapi.ant.export;

public class Filter {

  private String with = null;

  private String without = null;

  private String since = null;

  private String ranges = null;

  private boolean indexcomplete = false;

  public void setSince(String s) {
    this.since = s;
  }

  public void setWith(String w) {
    this.with = w;
  }

  public void setRanges(String r) {
    this.ranges = r;
  }

  public void setWithout(String w) {
    this.without = w;
  }

  public void setIndexComplete(boolean complete) {
    this.indexcomplete = complete;
  }

  public String getSince() {
    return this.since;
  }

  public String getWith() {
    return this.with;
  }

  public String getWithout() {
    return this.without;
  }

  public boolean getIndexComplete() {
    return this.indexcomplete;
  }

  public String getRanges() {
    return this.ranges;
  }

}
