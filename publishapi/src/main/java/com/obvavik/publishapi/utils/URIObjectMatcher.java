package com.obvavik.publishapi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class generates a series of regular expressions to match a given resource path
 * with an include/exclude pattern. It provides method to validate paths
 * or URIs against the stored patterns.
 *
 * <p>The {@link #addIncludePattern(String)} and {@link #addExcludePattern(String)} methods
 * expect regular expressions. Only {@link #addIncludePatterns(List)} and {@link #addExcludePatterns(List)}
 * support ant style wildcards, which are converted to regular expressions.
 *
 */
public class URIObjectMatcher {

  private final List<String> excludePatterns = new ArrayList<>();
  private final List<String> includePatterns = new ArrayList<>();

  private final List<String> excludeFormats = new ArrayList<>();
  private final List<String> includeFormats = new ArrayList<>();

  /**
   * Add a list of ant style wildcards for excluding files.
   *
   * @param patterns a list of patterns to exclude
   */
  public void addExcludePatterns(List<String> patterns) {
    if (patterns == null) return;
    for (String exc : patterns) {
      // Empty wildcards are skipped because they would become "^$" and match only an empty path.
      if (exc.length() > 0) {
        this.excludePatterns.add(createRegex(exc));
      }
    }
  }

  /**
   * Add a regular expression pattern.
   *
   * <p>If supported, wildcard or ant style patterns should be parsed to regular
   * expressions before being called with this method.
   *
   * @param pattern a pattern to exclude
   */
  public void addExcludePattern(String pattern) {
    if (pattern == null) return;
    this.excludePatterns.add(pattern);
  }


  /**
   * Add a list of regular expressions for excluding kinds of objects by their formats.
   *
   * @param formats a list of formats to exclude (e.g. "xml")
   */
  public void addExcludeFormats(List<String> formats) {
    if (formats == null) return;
    this.excludeFormats.addAll(formats);
  }

  /**
   * Add a format to exclude kinds of objects by their formats.
   *
   * @param format a format to exclude (e.g. "xml")
   */
  public void addExcludeFormat(String format) {
    if (format == null) return;
    this.excludeFormats.add(format);
  }

  /**
   * Check if the specified path matches any of the exclude patterns.
   *
   * @param path the absolute path to test
   *
   * @return <code>true</code> if some pattern matches
   */
  public boolean isExcluded(String path) {
    return isExcluded(path, null);
  }

  /**
   * Check if the specified path matches any of the exclude format or paths.
   *
   * <p>Note: the format is expected to be in lowercase; a format in uppercase
   * or sentence case will not match.
   *
   * @param path the absolute path to test
   * @param format the format to test
   *
   * @return <code>true</code> if some pattern matches
   */
  public boolean isExcluded(String path, String format) {
    if (path != null) {
      for (String exc : this.excludePatterns) {
        // String.matches must match the whole path and compiles the expression on every call.
        if (path.matches(exc)) return true;
      }
    }
    if (format != null) {
      for (String exc : this.excludeFormats) {
        // Exclude formats are full-match regular expressions, so "xml" does not exclude "XML".
        if (format.matches(exc)) return true;
      }
    }
    return false;
  }

  /**
   * Check if the provided path is included in the list of include patterns.
   *
   * @param path The path to check
   * @return true if the path matches any include pattern, false if it doesn't
   */
  public boolean isIncluded(String path) {
    return isIncluded(path, null);
  }

  /**
   * Check if the specified path matches any of the include patterns or format.
   *
   * @param path the absolute path to test
   * @param format the format to test
   *
   * @return <code>true</code> if path matches any of the include patterns/formats
   */
  public boolean isIncluded(String path, String format) {
    // we check format and path independently
    boolean match = false;

    // If we have patterns, we check against the patterns
    if (!this.includePatterns.isEmpty()) {
      // With include patterns set, a null path is never included, whatever the format.
      if (path == null) return false;
      for (String inc : this.includePatterns) {
        if (path.matches(inc)) match = true;
      }
    } else {
      match = true; // everything matches if no patterns
    }

    // A matching path is enough only when no include formats are set.
    if (match && this.includeFormats.isEmpty()) return true;

    // If we have format, we match them
    if (format == null) return false;
    for (String inc : this.includeFormats) {
      // Include formats use exact, case-sensitive equality, while exclude formats are matched as
      // regular expressions.
      if (format.equals(inc)) return true;
    }
    return false;
  }

  /**
   * Return true if we have some include or exclude patterns.
   *
   * @return true if one of the lists contains patterns
   */
  public boolean hasPatterns() {
    // Format lists are not counted here.
    return !this.includePatterns.isEmpty() || !this.excludePatterns.isEmpty();
  }

  /**
   * Return true if subfolders should be included.
   *
   * @return true if there are no include patterns or one of them contains a folder
   */
  public boolean shouldIncludeSubfolders() {
    // With no include patterns every path is included, so subfolders are too.
    if (this.includePatterns.isEmpty()) return true;
    for (String inc : this.includePatterns) {
      // If we have an include pattern with a folder, we include subfolders
      if (inc.matches("^.*?(?:[^\\^])/.*?$")) return true;
    }
    return false;
  }

  /**
   * Add a list of ant style wildcards for including files.
   *
   * @param patterns a list of patterns to include
   */
  public void addIncludePatterns(List<String> patterns) {
    if (patterns == null) return;
    for (String inc : patterns) {
      if (inc.length() > 0) {
        this.includePatterns.add(createRegex(inc));
      }
    }
  }

  /**
   * Add a regular expression pattern.
   *
   * <p>If supported, wildcard or ant style patterns should be parsed to regular
   * expressions before being called with this method.
   *
   * @param pattern a pattern to include
   */
  public void addIncludePattern(String pattern) {
    if (pattern == null) return;
    this.includePatterns.add(pattern);
  }

  /**
   * Add a list of formats for including kinds of objects by their formats.
   *
   * @param formats a list of formats to include (e.g. "xml")
   */
  public void addIncludeFormats(List<String> formats) {
    if (formats == null) return;
    this.includeFormats.addAll(formats);
  }

  /**
   * Add a format to include kinds of objects by their formats.
   *
   * @param format a format to include (e.g. "xml")
   */
  public void addIncludeFormat(String format) {
    if (format == null) return;
    this.includeFormats.add(format);
  }

  /**
   * Convert an ant style wildcard ("*" within a folder, "**" across folders) to a regular expression.
   */
  private static String createRegex(String pattern) {
    return "^"+pattern.replaceAll("[\\.\\(\\)\\[\\]\\^\\$\\+]", "\\\\$0")
                      .replaceAll("\\*\\*", "[psdoublestar]")
                      .replaceAll("\\*", "([^/]*?)").replaceAll("\\[psdoublestar\\]", "(.*?)")+"$";
  }

}
