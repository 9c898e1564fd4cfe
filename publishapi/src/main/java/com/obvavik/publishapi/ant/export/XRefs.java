/*
 * Carries the settings of a nested xrefs element, which ExportTask passes to the export through
 * these getters.
 */
package com.obvavik.publishapi.ant.export;

import org.jspecify.annotations.Nullable;

public class XRefs {

  /**
   * The xref types
   */
  private @Nullable String types = null;

  /**
   * The forward depth
   */
  private int forward = 0;

  /**
   * The reverse depth
   */
  private int reverse = 0;

  public void setTypes(String t) {
    this.types = t;
  }

  public void setForward(int f) {
    this.forward = f;
  }

  public void setReverse(int r) {
    this.reverse = r;
  }

  public @Nullable String getTypes() {
    return this.types;
  }

  /**
   * A nonzero value here, together with a nonzero xrefDepth attribute, makes ExportTask fail the
   * build.
   */
  public int getForward() {
    return this.forward;
  }

  public int getReverse() {
    return this.reverse;
  }
}
