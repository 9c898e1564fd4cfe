package com.obvavik.publishapi;

/**
 * The default Exception produces by the ObvaVik External API
 */
public class ObvavikException extends Exception {

  /** As per Java Serializable */
  private static final long serialVersionUID = 3689636908330660400L;

  /**
   * Details taken from a server error response. They stay null, and the status -1, when not set.
   */
  private String date = null;
  private String pstrace = null;
  private String response = null;
  private int httpStatus = -1;

  /**
   * Default constructor
   */
  public ObvavikException() {
    super();
  }

  /**
   * Constructor containing a message
   *
   * @param message the message
   */
  public ObvavikException(String message) {
    super(message);
  }

  /**
   * Constructor containing a message and the thrown throwable
   *
   * @param message the message
   * @param cause the thrown throwable
   */
  public ObvavikException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Set the response from the server
   *
   * @param _response The response to set
   */
  public void setResponse(String _response) {
    this.response = _response;
  }

  /**
   * Returns the response, as received by the server
   *
   * @return the response
   */
  public String getResponse() {
    return this.response;
  }

  /**
   * Set the HTTP Status returned by the server (that has called this exception
   *
   * @param _httpStatus the HTTP status
   */
  public void setHttpStatus(int _httpStatus) {
    this.httpStatus = _httpStatus;
  }

  /**
   * Retrieves the HTTP Status returned by the server.
   *
   * @return the HTTP Status
   */
  public int getHttpStatus() {
    return this.httpStatus;
  }

  /**
   * Set the ObvaVik date
   *
   * @param d the date
   */
  public void setDate(String d) {
    // An empty string is stored as null, so callers need only check for null.
    if (d != null && d.length() == 0)
      d = null;

    this.date = d;
  }

  /**
   * Set the ObvaVik stack trace
   *
   * @param pst the stack trace
   */
  public void setPSStackTrace(String pst) {
    // As with the date, an empty trace is stored as null.
    if (pst != null && pst.length() == 0)
      pst = null;

    this.pstrace = pst;
  }

  /**
   * Retrieves the date returned by the ObvaVik server
   *
   * @return the date
   */
  public String getDate() {
    return this.date;
  }

  /**
   * Retrieves the stack trace returned by the ObvaVik server
   *
   * @return the stack trace
   */
  public String getPSStackStrace() {
    return this.pstrace;
  }

  /**
   * Print the stack trace as returned by the ObvaVik server on the standard error stream
   */
  public void printPSStackTrace() {
    // Prints nothing when the server sent no trace.
    if (this.pstrace != null)
      System.err.println(this.pstrace);
  }
}
