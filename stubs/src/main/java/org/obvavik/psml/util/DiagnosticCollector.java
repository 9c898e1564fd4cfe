package org.obvavik.psml.util;

/**
 * Stand-in for the maker's PSML library: receives the errors and warnings of a conversion.
 */
@FunctionalInterface
public interface DiagnosticCollector {

  /**
   * @param isError true for an error, false for a warning
   * @param message what happened
   */
  void report(boolean isError, String message);
}
