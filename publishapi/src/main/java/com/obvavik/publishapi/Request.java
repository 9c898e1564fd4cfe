package com.obvavik.publishapi;

import com.obvavik.publishapi.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request to a servlet or a path of the ObvaVik server.
 *
 * <p>A name without "/" is a servlet, called under the servlet prefix; any other path is called
 * under the site prefix. Paths are sent as given, so they must already be URL-encoded.
 */
public class Request {

  /** The configuration holding the ObvaVik URL, the user name, password and so on */
  private final ExternalConfig config;

  /** The path of the request, including the site prefix */
  private final String path;

  /** The query parameters, in the order they were added */
  private final Map<String, String> parameters = new LinkedHashMap<>();

  /** The body of the response, once sent */
  private byte[] response = null;

  /**
   * @param servletOrPath The name of a servlet, or a path
   * @param config        The configuration of the server
   */
  public Request(String servletOrPath, ExternalConfig config) {
    this.config = config;
    String prefix = config.getPSPrefix();
    if (servletOrPath.indexOf('/') == -1) {
      this.path = config.getServletPrefix() + '/' + servletOrPath;
    } else {
      String p = servletOrPath.startsWith("/") ? servletOrPath : '/' + servletOrPath;
      this.path = p.startsWith(prefix + '/') ? p : prefix + p;
    }
  }

  /**
   * Adds a parameter to the query; a null value is left out.
   */
  public void addParameter(String name, String value) {
    if (value != null) this.parameters.put(name, value);
  }

  /**
   * Sends the request and reads the response.
   *
   * @throws ObvavikException if the server could not be reached or answered another status than 200
   */
  public void send() throws ObvavikException {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> p : this.parameters.entrySet()) {
      query.append(query.length() == 0 ? "" : "&").append(p.getKey()).append('=')
           .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
    }
    String scheme = this.config.getScheme() != null ? this.config.getScheme() : "http";
    String url = scheme + "://" + this.config.getHost() + ":" + this.config.getPort() + this.path + '?' + query;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      MultiPartRequest.setCredentials(connection, this.config);
      int status = connection.getResponseCode();
      byte[] body;
      try (InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
        body = in == null ? new byte[0] : in.readAllBytes();
      }
      if (status != HttpURLConnection.HTTP_OK)
        throw MultiPartRequest.toException(connection, status, connection.getResponseMessage(),
            new String(body, StandardCharsets.UTF_8));
      this.response = body;
    } catch (IOException ex) {
      throw new ObvavikException("Error connecting to the Obvavik server: "
          + Utils.removePasswordJsessionid(ex.getMessage()), ex);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * @return the body of the response, null before it is sent
   */
  public byte[] getResponse() {
    return this.response;
  }

  /**
   * @return the body of the response decoded as UTF-8, null before it is sent
   */
  public String getResponseAsString() {
    return this.response == null ? null : new String(this.response, StandardCharsets.UTF_8);
  }

}
