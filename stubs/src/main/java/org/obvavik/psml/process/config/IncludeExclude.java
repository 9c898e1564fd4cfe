package org.obvavik.psml.process.config;

/**
 * Stand-in for the maker's PSML processing library: one file pattern, from a nested
 * {@code <include name="..."/>} or {@code <exclude name="..."/>}.
 */
public final class IncludeExclude {

  private final boolean include;
  private String name;

  private IncludeExclude(boolean include) {
    this.include = include;
  }

  /**
   * @return a new include pattern
   */
  public static IncludeExclude createInclude() {
    return new IncludeExclude(true);
  }

  /**
   * @return a new exclude pattern
   */
  public static IncludeExclude createExclude() {
    return new IncludeExclude(false);
  }

  /**
   * @param name the Ant-style file pattern
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the Ant-style file pattern, null when not set
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return true for an include pattern, false for an exclude pattern
   */
  public boolean isInclude() {
    return this.include;
  }
}
