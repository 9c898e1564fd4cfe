package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.process.config.Param;
import com.obvavik.publishapi.utils.ANTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Task;

/**
 * Base of the Ant tasks that talk to a ObvaVik server: the <code>config</code> attribute names the
 * <i>ps.config.{config}.*</i> properties to use, and nested <code>&lt;parameter name value&gt;</code>
 * elements are sent with the requests.
 */
public abstract class ObvavikTask extends Task {

  private String config = "default";

  private final List<Param> parameters = new ArrayList<>();

  /**
   * @param config the name of the configuration to use
   */
  public void setConfig(String config) {
    this.config = config;
  }

  /**
   * Add a new parameter
   *
   * @return a parameter
   */
  public Param createParameter() {
    Param param = new Param();
    this.parameters.add(param);
    return param;
  }

  /**
   * @return the nested parameters
   */
  public List<Param> getParameters() {
    return this.parameters;
  }

  /**
   * @return the configuration built from the properties of the project
   */
  public ExternalConfig getExternalConfig() {
    return ANTUtils.buildConfig(getProject(), this.config);
  }

}
