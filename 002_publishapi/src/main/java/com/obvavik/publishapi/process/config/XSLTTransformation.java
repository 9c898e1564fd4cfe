package com.obvavik.publishapi.process.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.psml.process.config.IncludeExclude;

/**
 * Processing task configuration.
 */
public final class XSLTTransformation {

  private final org.obvavik.psml.process.config.XSLTTransformation config =new org.obvavik.psml.process.config.XSLTTransformation();

  /**
   * Parameters are held here and copied into config only in getConfig(), so values set on a Param
   * after createParam() still take effect.
   */
  private final Collection<Param> params = new ArrayList<>();
  /**
   * Add a type include.
   *
   * @return An include element.
   */
  public IncludeExclude createInclude() {
    IncludeExclude inc = IncludeExclude.createInclude();
    // Registered before it is returned, so the caller configures the include that config already
    // holds.
    this.config.addIncludeExclude(inc);
    return inc;
  }

  /**
   * Add a type exclude.
   *
   * @return An exclude element.
   */
  public IncludeExclude createExclude() {
    IncludeExclude exc = IncludeExclude.createExclude();
    this.config.addIncludeExclude(exc);
    return exc;
  }

  /**
   * @param x the xslt file.
   */
  public void setXSLT(String x) {
    this.config.setXSLT(x);
  }

  /**
   * Add a parameter to the transformation.
   * @return the parameter.
   */
  public Param createParam() {
    Param param = new Param();
    this.params.add(param);
    return param;
  }

  /**
   * A comma separated list of types to include.
   * @param inc the comma separated list of types to include.
   */
  public void setIncludes(String inc) {
    // The comma-separated string is passed to config as given, without splitting here.
    this.config.addInclude(inc);
  }

  /**
   * A comma separated list of types to exclude.
   * @param exc the comma separated list of types to exclude.
   */
  public void setExcludes(String exc) {
    this.config.addExclude(exc);
  }

  public List<String> getIncludes() {
    return this.config.getIncludes();
  }
  public List<String> getExcludes() {
    return this.config.getExcludes();
  }

  public org.obvavik.psml.process.config.XSLTTransformation getConfig() {
    // Every call re-applies all parameters in the order they were created. A Param whose name was
    // never set passes a null name.
    for (Param p : this.params) {
      this.config.setParam(p.getName(), p.getValue());
    }
    return this.config;
  }
}
