package org.obvavik.psml.process.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * Stand-in for the maker's PSML processing library: a file filter given by the Ant attributes
 * {@code includes} and {@code excludes} (comma-separated Ant-style patterns) and by nested
 * {@code <include name>} and {@code <exclude name>} elements. Patterns match '/'-separated relative
 * paths.
 */
public class IncludeExcludeConfig {

  private String includes = null;
  private String excludes = null;
  private final List<IncludeExclude> includeExcludes = new ArrayList<>();

  /**
   * @param includes comma-separated Ant-style patterns of the files to include
   */
  public void setIncludes(String includes) {
    this.includes = includes;
  }

  /**
   * @param excludes comma-separated Ant-style patterns of the files to exclude
   */
  public void setExcludes(String excludes) {
    this.excludes = excludes;
  }

  /**
   * @return the include patterns as set, null when not set
   */
  public String getIncludes() {
    return this.includes;
  }

  /**
   * @return the exclude patterns as set, null when not set
   */
  public String getExcludes() {
    return this.excludes;
  }

  /**
   * @return a new nested include pattern
   */
  public IncludeExclude createInclude() {
    IncludeExclude include = IncludeExclude.createInclude();
    this.includeExcludes.add(include);
    return include;
  }

  /**
   * @return a new nested exclude pattern
   */
  public IncludeExclude createExclude() {
    IncludeExclude exclude = IncludeExclude.createExclude();
    this.includeExcludes.add(exclude);
    return exclude;
  }

  /**
   * @return the nested patterns (the live list)
   */
  public List<IncludeExclude> getIncludeExcludes() {
    return this.includeExcludes;
  }

  /**
   * A path is accepted when there is no include pattern or one matches it, and no exclude pattern
   * matches it.
   *
   * @param relativePath a '/'-separated relative path
   * @return whether the filter accepts the path
   */
  public boolean matches(String relativePath) {
    List<String> in = patterns(this.includes, true);
    return (in.isEmpty() || in.stream().anyMatch(p -> SelectorUtils.matchPath(p, relativePath)))
        && patterns(this.excludes, false).stream().noneMatch(p -> SelectorUtils.matchPath(p, relativePath));
  }

  private List<String> patterns(String attribute, boolean include) {
    List<String> patterns = new ArrayList<>();
    if (attribute != null) {
      for (String p : attribute.split(",")) {
        if (!p.isBlank()) patterns.add(p.trim());
      }
    }
    for (IncludeExclude ie : this.includeExcludes) {
      if (ie.isInclude() == include && ie.getName() != null) patterns.add(ie.getName());
    }
    return patterns;
  }
}
