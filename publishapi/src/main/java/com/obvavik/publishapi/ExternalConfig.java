package com.obvavik.publishapi;

/**
 * The settings for accessing a remote ObvaVik server: where it is, who connects and how.
 *
 * <p>Ant builds it from the <i>ps.config.{name}.*</i> properties, see
 * {@link com.obvavik.publishapi.utils.ANTUtils#buildConfig}.
 */
public class ExternalConfig {

  /** The name of this configuration, e.g. <i>default</i>. */
  private final String name;

  private String host;
  private int port;
  private String scheme;
  private String psPrefix;
  private String username;
  private String password;
  private String userToken;
  private String antiCSRFToken;
  private String jsessionid;
  private String uriHost;
  private int uriPort = 0;

  /** The backup server: nothing sets it, so connections never switch to a backup. */
  private String backupHost = null;
  private int backupPort = 0;
  private int nbOfTries = 0;

  /**
   * @param name The name of this configuration.
   */
  public ExternalConfig(String name) {
    this.name = name;
  }

  public String getHost() { return this.host; }
  public void setHost(String host) { this.host = host; }

  /**
   * @param port The port as a string, e.g. "8080".
   * @throws NumberFormatException if it is not a number
   */
  public void setPort(String port) { this.port = Integer.parseInt(port.trim()); }
  public int getPort() { return this.port; }

  public String getScheme() { return this.scheme; }
  public void setScheme(String scheme) { this.scheme = scheme; }

  /**
   * @param prefix The site prefix, e.g. "/ps".
   */
  public void setPSPrefix(String prefix) { this.psPrefix = prefix; }
  public String getPSPrefix() { return this.psPrefix; }

  /**
   * @return The site prefix followed by "/servlet", e.g. "/ps/servlet".
   */
  public String getServletPrefix() { return this.psPrefix + "/servlet"; }

  public String getUsername() { return this.username; }
  public void setUsername(String username) { this.username = username; }

  public String getPassword() { return this.password; }
  public void setPassword(String password) { this.password = password; }

  public String getUserToken() { return this.userToken; }
  public void setUserToken(String token) { this.userToken = token; }

  public void setAntiCSRFToken(String token) { this.antiCSRFToken = token; }

  public String getJSessionID() { return this.jsessionid; }
  public void setJSessionID(String jsessionid) { this.jsessionid = jsessionid; }

  public String getUriHost() { return this.uriHost; }
  public void setUriHost(String host) { this.uriHost = host; }

  /**
   * @param port The port of the URIs as a string, e.g. "80".
   * @throws NumberFormatException if it is not a number
   */
  public void setUriPort(String port) { this.uriPort = Integer.parseInt(port.trim()); }

  /**
   * @return The port of the URIs, 0 when unset.
   */
  public int getUriPort() { return this.uriPort; }

  public String getBackupHost() { return this.backupHost; }
  public int getBackupPort() { return this.backupPort; }
  public int getNbOfTries() { return this.nbOfTries; }

}
