/*
 * Holds two optional strings, a type and a value, set and read through plain accessors; both stay
 * null until their setter is called.
 */
package com.obvavik.publishapi.ant;

import org.jspecify.annotations.Nullable;

public class Body {

  @Nullable String type;
  @Nullable String value = null;

  public void setType(String t) { this.type = t; }
  public void setValue(String value) { this.value = value; }

  public @Nullable String getType() { return this.type; }
  public @Nullable String getValue() { return this.value; }
}
