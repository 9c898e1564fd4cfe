package org.obvavik.psml.process.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's PSML processing library: an XSLT with its parameters and the filter of
 * the files it applies to.
 */
public final class XSLTTransformation extends IncludeExcludeConfig {

  private String xslt = null;
  private final Map<String, String> params = new LinkedHashMap<>();

  /**
   * @param xslt the path of the XSLT file
   */
  public void setXSLT(String xslt) {
    this.xslt = xslt;
  }

  /**
   * @return the path of the XSLT file
   */
  public String getXSLT() {
    return this.xslt;
  }

  /**
   * @param includes comma-separated patterns added to the include patterns; null is ignored
   */
  public void addIncludes(String includes) {
    if (includes != null) setIncludes(getIncludes() == null ? includes : getIncludes() + "," + includes);
  }

  /**
   * @param excludes comma-separated patterns added to the exclude patterns; null is ignored
   */
  public void addExcludes(String excludes) {
    if (excludes != null) setExcludes(getExcludes() == null ? excludes : getExcludes() + "," + excludes);
  }

  /**
   * @param includeExclude a nested include or exclude pattern to add
   */
  public void addIncludeExclude(IncludeExclude includeExclude) {
    getIncludeExcludes().add(includeExclude);
  }

  /**
   * Sets an XSLT parameter; a null name or value is ignored.
   *
   * @param name the parameter name
   * @param value the parameter value
   */
  public void setParam(String name, String value) {
    if (name != null && value != null) this.params.put(name, value);
  }

  /**
   * @return the XSLT parameters by name
   */
  public Map<String, String> getParams() {
    return this.params;
  }
}
