package com.obvavik.publishapi;

import com.obvavik.publishapi.utils.ResponseHandler;
import com.obvavik.publishapi.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A handle to a generic HTTP Multipart Request
 */
public class MultiPartRequest {

  /**
   * This request's own formatter (SimpleDateFormat is not thread-safe), used only to timestamp the
   * finest-level log lines of this class.
   */
  private final SimpleDateFormat LOGGER_SDF = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss");

  /** The logger */
  private Logger logger = Logger.getLogger("ObvavikAPI");

  /**
   * This holds the obvavik access and & login information
   */
  private final ExternalConfig config;

  /**
   * Always starts with "/" because both constructors add one when it is missing. This lets it be
   * appended straight after the configured prefix.
   */
  private final String servletName;
  /**
   * Replaced on every connection attempt in connectToUrl and set to null at the end of
   * getResponse, so one instance serves a single request.
   */
  private HttpURLConnection connection;
  /**
   * Non-null only between a successful connect and getResponse. addPart refuses to write while it
   * is null.
   */
  private DataOutputStream out = null;

  /** The String separating the different parts */
  private static final String BOUNDARY = "-----------7d32a512502e0";

  /**
   * Query-string parameters. A String[] value repeats the name once per element; any other value
   * is sent through toString().
   */
  private final java.util.Map<String, Object> parameters = new java.util.HashMap<String, Object>();

  /**
   * MultiPartRequest constructor
   *
   * @param cfg the configuration information for the external API
   * @param _servletName    the name of the servlet to call at the Obvavik target eg:
   *          /obvavik, /reach, /ps3
   * @param params  The parameters to be sent on the URL query string
   *
   * @throws ObvavikException if an error occurs when the connection is established (eg. the
   *           JSessionID is not sent
   */
  public MultiPartRequest(ExternalConfig cfg, String _servletName,
      java.util.Map<String, Object> params) throws ObvavikException {
    // Connects immediately, using the servlet prefix and no chunk size.
    this(cfg, _servletName, params, true, true);
  }

  /**
   * MultiPartRequest constructor
   *
   * @param cfg The external configuration information
   * @param _servletName    the name of the servlet to call at the Obvavik target eg:
   *          /obvavik, /reach, /ps3
   * @param params  The parameters to be sent on the URL query string
   * @param useServletPrefix  if we should use the prefix on the Obvavik server for this servlet
   * @param usePSPrefix     if we should use the Obvavik standard prefix (depends on the standard
   *          Obvavik API actually
   *
   * @throws ObvavikException if an error occurs when the connection is established (eg. the
   *           JSessionID is not sent
   */
  public MultiPartRequest(ExternalConfig cfg, String _servletName,
      java.util.Map<String, Object> params, boolean useServletPrefix, boolean usePSPrefix)
      throws ObvavikException {
    // A chunk size of -1 leaves chunked streaming mode unset on the connection.
    this(cfg, _servletName, params, useServletPrefix, usePSPrefix, true, -1);
  }

  /**
   * Builds the request without parameters and without connecting. Parameters must be added and
   * connect called before any part is added.
   */
  public MultiPartRequest(ExternalConfig cfg, String _servletName) throws ObvavikException {
    if (_servletName == null)
      throw new IllegalArgumentException("Servlet name cannot be null");

    this.config = cfg;
    StringBuilder sb = new StringBuilder();

    if (!_servletName.startsWith("/")) {
      sb.append("/");
    }
    sb.append(_servletName);

    this.servletName = sb.toString();
  }

  /**
   * MultiPartRequest constructor
   *
   * @param cfg The external configuration information
   * @param _servletName    the name of the servlet to call at the Obvavik target eg:
   *          /obvavik, /reach, /ps3
   * @param params  The parameters to be sent on the URL query string
   * @param useServletPrefix  if we should use the prefix on the Obvavik server for this servlet
   * @param usePSPrefix     if we should use the Obvavik standard prefix (depends on the standard
   *          Obvavik API actually
   * @param connect       if we should directly connect
   *
   * @throws ObvavikException if an error occurs when the connection is established (eg. the
   *           JSessionID is not sent
   */
  public MultiPartRequest(ExternalConfig cfg, String _servletName,
      java.util.Map<String, Object> params, boolean useServletPrefix, boolean usePSPrefix,
      boolean connect, int chunkSize) throws ObvavikException {

    if (_servletName == null)
      throw new IllegalArgumentException("Servlet name cannot be null");

    this.config = cfg;
    StringBuilder sb = new StringBuilder();

    if (!_servletName.startsWith("/")) {
      sb.append("/");
    }
    sb.append(_servletName);

    this.servletName = sb.toString();

    // A null map is allowed and means no query parameters.
    if (params != null) {
      this.parameters.putAll(params);
    }

    // When false, the caller must call connect before addPart, otherwise addPart throws.
    if (connect) {
      this.connect(useServletPrefix, usePSPrefix, chunkSize);
    }
  }

  /**
   * Null names or values are ignored. Parameters only take effect if added before connect, which
   * is where the query string is built.
   */
  public void addParameter(String name, String value) {
    if (name == null || value == null)
      return;

    this.parameters.put(name, value);
  }

  /**
   * Try to connection to Obvavik
   *
   * @param useServletPrefix  if we should use the prefix on the Obvavik server for this servlet
   * @param usePSPrefix     if we should use the Obvavik standard prefix (depends on the standard
   *          Obvavik API actually
   *
   * @throws ObvavikException if any error occurs
   */
  public void connect(boolean useServletPrefix, boolean usePSPrefix, int chunkSize)
      throws ObvavikException {
    // The URI related to the query string
    String prefix = "";

    // The servlet prefix takes precedence. The PS prefix is used only when the servlet prefix is
    // off; with both off, the servlet name is used as is.
    if (useServletPrefix)
      prefix = config.getServletPrefix();
    else if (usePSPrefix)
      prefix = config.getPSPrefix();

    // Ends with "?" or "&", and each parameter then adds its own leading "&". For example,
    // "/ps/upload" with a=1 gives "/ps/upload?&a=1".
    String uriString = prefix + servletName + (servletName.indexOf('?') == -1 ? "?" : "&");

    try {
      if (this.parameters != null) {

        for (String pname : this.parameters.keySet()) {
          Object obj = this.parameters.get(pname);
          // Each array element becomes its own name=value pair. Names are not URL-encoded, only
          // values.
          if (obj instanceof String[]) {
            for (String element : (String[]) obj)
              uriString += "&" + pname + "=" + URLEncoder.encode(element, "UTF-8");
          } else {
            // Values must be non-null, since toString() is called on each.
            uriString += "&" + pname + "=" + URLEncoder.encode(obj.toString(), "UTF-8");
          }
        }
      }
    } catch (IOException ex) {
      // Only URLEncoder can throw here.
      ex.printStackTrace(System.out);

      throw new ObvavikException("Error connecting to the Obvavik server: "
          + Utils.removePasswordJsessionid(ex.getMessage()), ex);
    }

    // Retrying is enabled only with a backup host and a positive try count; otherwise the first
    // failure is thrown.
    boolean tryBackup = this.config.getBackupHost() != null && this.config.getNbOfTries() > 0;
    // Example with nbOfTries 3: the master is attempted three times, then the backup once, then
    // the error is thrown.
    int tries = 1;
    boolean useBackup = false;

    while (true) {
      try {
        connectToUrl(uriString, useBackup, chunkSize);
      } catch (IOException e) {
        if (tryBackup) {
          if (tries < this.config.getNbOfTries()) {
            tries++;
            // tries has already been incremented, so this logs the number of the attempt about to
            // start.
            this.logger.warning("Connecting to master obvavik failed on attempt number " + tries);
            continue;
          }

          if (!useBackup) {
            this.logger.warning("Connecting to master obvavik failed on attempt number " + tries);
            this.logger.warning("Changing to slave obvavik after failing master obvavik "
                + tries + " times");
            useBackup = true;
            continue;
          }
        }
        this.logger.severe("Error connecting to the Obvavik server: " + e.getMessage());
        throw new ObvavikException("Error connecting to the Obvavik server: "
            + Utils.removePasswordJsessionid(e.getMessage()), e);
      }

      // We connected successfully, we can stop
      break;
    }

    try {
      // Obtaining the output stream starts the request body; addPart writes the parts to it.
      this.out = new DataOutputStream(connection.getOutputStream());
    } catch (Exception e) {
      this.logger.severe("Error writing the request to the Obvavik server: " + e.getMessage());
      throw new ObvavikException("Error writing the request to the Obvavik server: "
          + Utils.removePasswordJsessionid(e.getMessage()), e);
    }

    this.logger.finest(LOGGER_SDF.format(new Date()) + " Connected");
    this.logger.finest("--------MultiPart request----------");
  }

  /**
   * Try a new connection to the given URL
   *
   * @param uriString the actual URL that is looking for (without the host information)
   * @param useBackup if true use the backup host instead of the default host
   *
   * @throws IOException when an error occurs
   */
  private void connectToUrl(String uriString, boolean useBackup, int chunkSize) throws IOException {
    String host = useBackup ? this.config.getBackupHost() : this.config.getHost();
    int port = useBackup ? this.config.getBackupPort() : this.config.getPort();
    // The scheme defaults to "http", and the port is always written explicitly into the URL.
    String scheme = this.config.getScheme() != null ? this.config.getScheme() : "http";

    URL url = new URL(scheme + "://" + host + ":" + port + uriString);

    this.logger.finest("--------MultiPart request----------");
    this.logger.finest(LOGGER_SDF.format(new Date()) + " URL to connect to is "
        + Utils.removePasswordJsessionid(url.toString()));

    this.connection = (HttpURLConnection) url.openConnection();

    // A negative chunk size leaves streaming mode unset; 0 lets HttpURLConnection pick its default
    // chunk length.
    if (chunkSize >= 0)
      this.connection.setChunkedStreamingMode(chunkSize);

    this.connection.setDoInput(true);
    this.connection.setDoOutput(true);

    this.connection.setRequestProperty(
        "User-Agent",
        "Obvavik External API "
            + Request.class.getPackage().getImplementationVersion());

    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    this.connection.setRequestMethod("POST");

    setCredentials(this.connection, this.config);

    // Connecting here means a connection failure surfaces inside connect's retry loop.
    this.connection.connect();
  }

  /**
   * Sets the credentials of a request. A bearer token takes precedence. The JSESSIONID cookie is
   * sent only when no token is set. Otherwise the username and password go in a Basic
   * Authorization header, never on the query string, when both are set and the username is not
   * the literal "jsessionid".
   *
   * @param connection the connection, not yet connected
   * @param config the configuration holding the credentials
   */
  static void setCredentials(HttpURLConnection connection, ExternalConfig config) {
    if (config.getUserToken() != null) {
      connection.setRequestProperty("Authorization", "Bearer " + config.getUserToken());
    } else if (config.getJSessionID() != null) {
      connection.setRequestProperty("Cookie", "JSESSIONID=" + config.getJSessionID());
    } else if (!"jsessionid".equals(config.getUsername())
        && config.getUsername() != null && config.getPassword() != null) {
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
          (config.getUsername() + ":" + config.getPassword()).getBytes(StandardCharsets.UTF_8)));
    }
  }

  /**
   * Write a String to the DataOutputStream using the UTF-8 encoding
   *
   * @param dout the DataOutputStream where to write
   * @param s the String to write
   *
   * @throws UnsupportedEncodingException if the encoding is not supported
   * @throws IOException if an error occurs when writing the String
   */
  private void writeBytes(DataOutputStream dout, String s) throws UnsupportedEncodingException,
      IOException {
    // Boundaries and part headers are always UTF-8, whatever encoding is named for a part.
    dout.write(s.getBytes("UTF-8"));
  }

  /**
   * Add a part
   *
   * @param content the content of the part
   * @param encoding the encoding of the content (without Content-Type part)
   * @param contentType the content type
   * @param headers headers to add to the content (can be null)
   *
   * @throws ObvavikException if an error happens when writing
   */
  public void addPart(byte[] content, String encoding, String contentType,
      java.util.Map<String, String> headers) throws ObvavikException {
    // content must not be null.
    InputStream in = new ByteArrayInputStream(content);
    addPart(in, encoding, contentType, headers);
  }

  /**
   * Add a part by specifying the byte error stream
   *
   * @param in the stream to write
   * @param encoding the encoding of the content (without Content-Type part)
   * @param contentType the content type
   * @param headers headers to add to the content (can be null)
   *
   * @throws ObvavikException if an error happens when writing
   */
  public void addPart(InputStream in, String encoding, String contentType,
      java.util.Map<String, String> headers) throws ObvavikException {
    if (this.out == null)
      throw new ObvavikException(
          "Connection to Obvavik server failed or closed, cannot send file");

    try {
      writeBytes(this.out, "--" + BOUNDARY + "\r\n");

      if (headers != null) {
        for (String hname : headers.keySet()) {
          // A Content-Type given in headers is skipped, matched ignoring case, because it is
          // always written from contentType below.
          if (hname.toLowerCase().equals("content-type")) {
            continue;
          }

          writeBytes(this.out, hname + ": " + headers.get(hname) + "\r\n");
        }
      }

      // The charset parameter is always emitted, e.g. 'Content-Type: text/xml; charset="UTF-8"'.
      // The blank line that follows ends the part headers.
      writeBytes(out, "Content-Type: " + contentType + "; charset=\"" + encoding
          + "\"\r\n\r\n");
      this.logger.finest("--------MultiPart addPart----------");
      this.logger.finest(LOGGER_SDF.format(new Date()) + " Writing new Part with encoding "
          + encoding);
      this.logger.finest("--------MultiPart addPart----------");

      // Copies the stream in 4 KB blocks until end of stream. The stream is not closed here, so
      // the caller keeps ownership of it.
      byte[] buffer = new byte[4096];
      int bytesRead = -1;

      while ((bytesRead = in.read(buffer)) != -1) {
        this.out.write(buffer, 0, bytesRead);
      }

      // CRLF precedes the next boundary delimiter. flush pushes the part to the connection.
      writeBytes(this.out, "\r\n");
      this.out.flush();
    } catch (IOException e) {
      if (this.logger.isLoggable(Level.FINEST))
        e.printStackTrace(System.out);

      this.logger.severe("Error writing a part to the request to the Obvavik server: "
          + e.getMessage());
      throw new ObvavikException("Error writing a Part", e);
    }
  }

  /**
   * Add a part
   *
   * @param content the content of the part
   * @param contentType the content type
   * @param headers headers to add to the content (can be null)
   *
   * @throws ObvavikException if an error happens when writing
   */
  public void addPart(String content, String contentType, java.util.Map<String, String> headers)
      throws ObvavikException {
    // A null string adds no part at all, not an empty part.
    if (content == null)
      return;

    try {
      // The Java platform always supports UTF-8, so this catch is not reached.
      addPart(content.getBytes("UTF-8"), "UTF-8", contentType, headers);
    } catch (UnsupportedEncodingException e) {

    }
  }

  /**
   * Add a part
   *
   * @param content the content of the part
   * @param contentType the content type
   *
   * @throws ObvavikException if an error happens when writing
   */
  public void addPart(String content, String contentType) throws ObvavikException {
    addPart(content, contentType, null);
  }

  /**
   * Add an XML part assuming the default encoding is UTF-8
   *
   * @param xmlContent the XML content to add
   *
   * @throws ObvavikException if an error happens when writing
   */
  public void addXMLPart(String xmlContent) throws ObvavikException {
    // Null content sends nothing.
    addPart(xmlContent, "text/xml");
  }

  /**
   * Get the response of the request stored in a String
   *
   * @throws ObvavikException if an error occurs when closing the response
   *
   * @return the response
   */
  public String getResponse() throws ObvavikException {
    try {
      if (this.out != null) {
        // The closing delimiter "--" + BOUNDARY + "--" ends the multipart body. It is written only
        // while the output stream is open.
        writeBytes(this.out, "--" + BOUNDARY + "--\r\n");
        this.out.flush();
        this.out.close();
      }
    } catch (IOException e) {
      if (this.logger.isLoggable(Level.FINEST))
        e.printStackTrace(System.out);
      this.logger.severe("Error disconnecting from the Obvavik server: " + e.getMessage());
      throw new ObvavikException("Error disconnecting from the Obvavik server", e);
    }

    // Cleared so that later addPart calls fail instead of writing after the closing delimiter.
    this.out = null;

    int status;
    String message = null;

    try {
      // Reading the status sends the request and waits for the server's reply.
      status = this.connection.getResponseCode();
      message = this.connection.getResponseMessage();
    } catch (IOException e) {
      if (this.logger.isLoggable(Level.FINEST))
        e.printStackTrace(System.out);

      this.logger.severe("Error reading the response from the Obvavik server: " + e.getMessage());
      this.connection.disconnect();
      throw new ObvavikException("Error reading response from the Obvavik server", e);
    }
    // Update the ExternalConfig with the current JSESSIONID
    updateExternalConfig();

    this.logger.finest("--------Upload:getResponse----------");
    this.logger.finest(LOGGER_SDF.format(new Date()) + " HTTP Status code read: " + status);

    // The bytes are decoded as UTF-8 once all are read, so no character is split between two reads.
    // The Content-Encoding header names a compression such as gzip, not a charset.
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    InputStream responseStream = null;

    try {
      // Any status other than 200, including other 2xx codes, reads the error stream, which may be
      // null.
      responseStream = status != HttpURLConnection.HTTP_OK ? this.connection.getErrorStream()
          : this.connection.getInputStream();
      byte buff[] = new byte[1024];
      int read;

      if (responseStream != null) {
        while ((read = responseStream.read(buff)) != -1) {
          response.write(buff, 0, read);
        }
      }
    } catch (IOException e) {
      if (this.logger.isLoggable(Level.FINEST))
        e.printStackTrace(System.out);

      this.logger.severe("Error reading response from the Obvavik server: " + e.getMessage());
      // For a non-200 status, a read failure is tolerated so the error below can still be built
      // from whatever was read.
      if (status == HttpURLConnection.HTTP_OK) {
        this.connection.disconnect();
        throw new ObvavikException("Error reading response from the Obvavik server", e);
      }

      // Keep going if any response was given
    } finally {
      if (responseStream != null)
        try {
          responseStream.close();
        } catch (IOException e) {
          // Ignored
        }
    }

    this.logger.finest(LOGGER_SDF.format(new Date()) + " Response read");
    this.logger.finest("--------Upload:getResponse----------");

    try {
      if (status != HttpURLConnection.HTTP_OK)
        throw toException(this.connection, status, message, response.toString(StandardCharsets.UTF_8));
    } finally {
      // Runs on success and on error, so the instance cannot send another request.
      this.connection.disconnect();
      this.connection = null;
    }

    return response.toString(StandardCharsets.UTF_8);
  }

  /**
   * Builds the exception for a response whose status is not 200, with the details of the error
   * XML that the server sent.
   *
   * @param connection the connection that received the response
   * @param status the HTTP status
   * @param message the HTTP reason phrase
   * @param response the body of the response
   *
   * @return the exception to throw
   */
  static ObvavikException toException(HttpURLConnection connection, int status, String message,
      String response) {
    ResponseHandler rh = null;

    // The body is parsed for error details only when it is non-empty XML.
    if (isXMLResponse(connection) && response.length() > 0)
      try {
        rh = ResponseHandler.readResponse(response);
      } catch (IOException ex) {
        // unable to create the ResponseHandler
        ex.printStackTrace();

        if (Logger.getLogger("ObvavikAPI").isLoggable(Level.FINEST)) {
          ex.printStackTrace(System.out);
        }
      }

    // The server's message wins over the HTTP reason phrase.
    String error = (rh != null && rh.getMessage() != null ? rh.getMessage() : message);

    // Example: "HTTP Status: 404, Error ID: x, Error message: Not Found, URL: ...", with the
    // password and session ID removed from the URL.
    ObvavikException exc = new ObvavikException("HTTP Status: " + status
        + (rh != null && rh.getErrorID() != null ? ", Error ID: " + rh.getErrorID() : "")
        + (error != null ? ", Error message: " + error : "") + ", URL: "
        + Utils.removePasswordJsessionid(connection.getURL().toString()));
    exc.setResponse(response);
    exc.setHttpStatus(status);

    if (rh != null) {
      exc.setDate(rh.getDate());
      exc.setPSStackTrace(rh.getStacktrace());
    }

    return exc;
  }

  /**
   * Update the external config with a new JSESSIONID
   */
  private void updateExternalConfig() {
    // Only one Set-Cookie header value is read.
    String cookie = this.connection.getHeaderField("Set-Cookie");

    if (cookie == null)
      return;

    // Parses the cookie and uses the first non-empty JSESSIONID found (name matched ignoring case)
    String cookies[] = cookie.split(";");
    String[] pair;

    for (String ck : cookies) {
      // "JSESSIONID=abc; Path=/" splits into ["JSESSIONID","abc"] and [" Path","/"]. Names are not
      // trimmed before matching.
      pair = ck.split("=");

      if (pair.length > 1 && pair[0] != null && "jsessionid".equalsIgnoreCase(pair[0])) {
        if (pair[1] != null && !pair[1].isEmpty()) {
          this.config.setJSessionID(pair[1]);
          break;
        }
      }
    }
  }

  public ExternalConfig getConfig() {
    return this.config;
  }

  /**
   * Indicates whether or not the response is an XML response.
   *
   * @return <code>true</code> if the Content-Type header ends with <code>/xml</code> or
   *         <code>+xml</code>; <code>false</code> otherwise
   */
  protected boolean isXMLResponse() {
    return isXMLResponse(this.connection);
  }

  /**
   * @param connection a connection that received a response
   * @return <code>true</code> if the Content-Type header of its response ends with
   *         <code>/xml</code> or <code>+xml</code>; <code>false</code> otherwise
   */
  static boolean isXMLResponse(HttpURLConnection connection) {
    // Parameters are cut off before the suffix test, e.g. "application/xml; charset=UTF-8" becomes
    // "application/xml".
    String type = connection.getContentType();

    if (type != null) {
      int i = type.indexOf(";");

      if (i != -1) {
        type = type.substring(0, i);
      }

      return type.endsWith("/xml") || type.endsWith("+xml");
    }

    return false;
  }

}
