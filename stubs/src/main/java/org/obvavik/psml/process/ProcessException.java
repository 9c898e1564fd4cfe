package org.obvavik.psml.process;

/**
 * Stand-in for the maker's PSML processing library: a failed processing step.
 */
public final class ProcessException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   * @param cause the underlying error
   */
  public ProcessException(String message, Throwable cause) {
    super(message, cause);
  }
}
