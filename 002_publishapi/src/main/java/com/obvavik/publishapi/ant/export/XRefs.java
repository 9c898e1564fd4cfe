/*
 * Holds the nested xrefs element: forward and reverse depths defaulting to 0 and a raw types
 * string, all forwarded unparsed by ExportTask.
 */
package com.obvavik.publishapi.ant.export;

public class XRefs {

  private int forward = 0;

  private int reverse = 0;

  private String types = null;

  public void setTypes(String t) {
    this.types = t;
  }

  public void setForward(int f) {
    this.forward = f;
  }

  public void setReverse(int r) {
    this.reverse = r;
  }

  public String getTypes() {
    return this.types;
  }

  public int getForward() {
    return this.forward;
  }

  public int getReverse() {
    return this.reverse;
  }
}
