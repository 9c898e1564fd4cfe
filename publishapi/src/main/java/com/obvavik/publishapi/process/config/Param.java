/*
 * Holds one name and value pair, which XSLTTransformation.getConfig passes to setParam.
 */
package com.obvavik.publishapi.process.config;

/**
 * Stores the configuration parameter for the XSLT transformation.
 *
 */
public final class Param {

  private String name;

  private String value;

  public void setName(String pname) {
    this.name = pname;
  }

  public void setValue(String pvalue) {
    this.value = pvalue;
  }

  /**
   * Writes the same field as setValue, so whichever is called last wins.
   */
  public void setExpression(String pvalue) {
    this.value = pvalue;
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }
}
