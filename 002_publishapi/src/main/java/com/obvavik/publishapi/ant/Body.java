package com.obvavik.publishapi.ant;

/**
 * An object to represent a body in this API.
 */
public class Body {

  /**
   * The type of data in this object
   */
  String type;

  /**
   * The value of the body as String
   */
  String value = null;

  public void setType (String t) {
    this.type = t;
  }

  public void setValue (String v) {
    this.value = v;
  }

  public String getType() {
    return this.type;
  }

  /**
   * Returns null until setValue is called, because the value has no default.
   */
  public String getValue () {
    return this.value;
  }


}
