package org.obvavik.psml.diff;

import java.util.function.Predicate;

import org.obvavik.psml.process.config.IncludeExcludeConfig;

/**
 * Stand-in for the maker's PSML diff library: the nested {@code <files>} filter of a diff.
 */
public final class DiffFiles extends IncludeExcludeConfig {

  /**
   * @return a matcher of '/'-separated relative paths that this filter accepts
   */
  public Predicate<String> buildMatcher() {
    return this::matches;
  }
}
