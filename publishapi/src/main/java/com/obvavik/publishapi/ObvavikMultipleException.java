package com.obvavik.publishapi;

/**
 * The default Exception produces by the ObvaVik External API
 * when several file fail to upload
 */
public class ObvavikMultipleException extends ObvavikException {

  /** As per Java Serializable */
  private static final long serialVersionUID = 3834586604223149881L;

  /**
   * Constructor containing a message
   *
   * @param msg the exception message
   */
  public ObvavikMultipleException(String msg) {
    // Carries only a message. No status, response or server trace is set here.
    super(msg);
  }
}
