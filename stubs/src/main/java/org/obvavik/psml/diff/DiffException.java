package org.obvavik.psml.diff;

/**
 * Stand-in for the maker's PSML diff library: a failed diff.
 */
public final class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   * @param cause the underlying error
   */
  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }
}
