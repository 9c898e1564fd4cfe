package com.obvavik.publishapi.utils;

import com.obvavik.publishapi.ExternalConfig;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.jspecify.annotations.Nullable;

/**
 * Permits to extract build configuration properties from an Ant project.
 */
public final class ANTUtils {

  private ANTUtils() {
  }

  /**
   * Statically build a config object with the information given in the Ant configuration.
   *
   * <p>The configurations are accessed as <i>ps.config.{configname}.{localname}</i>.<br/>
   * If the config name is not specified, the word <i>default</i> is used, meaning for
   * instance <i>ps.config.default.host</i> is now the default.</p>
   *
   * <p>In other words, using <i>&lt;ps:publish groupname="mygroup" config="myConfig">:</i><br/>
   * <ul>
   * <li><i>ps.config.myConfig.host</i> is used for the host parameter</li>
   * <li><i>ps.config.default.host</i> is used for the host parameter if the <i>&lt;ps:publish></i> command has no config parameter</li>
   * </ul>
   * </p>
   * <p>By default, no <i>uri.host</i> is used. If <i>uri.host</i> is not given, the
   * <i>group.host</i> value is used instead, if any.</p>
   *
   * @param project - the project the plugin is operating
   * @param config  - the config name. This name prefixes config values, e.g. <i>lampdev.host</i> instead of just <i>host</i>
   */
  public static ExternalConfig buildConfig(final Project project, final @Nullable String config) {
    // A null config name reads keys such as ps.config.default.host. The name "lampdev" reads
    // ps.config.lampdev.host.
    final String effectiveConfig = config == null ? "default" : config;
    final ExternalConfig externalConfig = new ExternalConfig(effectiveConfig);

    // Host, port, scheme, site.prefix and username are required. They are checked in that order,
    // so the first missing one is the one reported.
    final String host = getProperty(project, effectiveConfig, "host");
    if (host != null) {
      externalConfig.setHost(host);
    } else
      throw new BuildException("Invalid config, no host");

    final String port = getProperty(project, effectiveConfig, "port");
    if (port != null) {
      externalConfig.setPort(port);
    } else
      throw new BuildException("Invalid config, no port");

    final String scheme = getProperty(project, effectiveConfig, "scheme");
    if (scheme != null) {
      externalConfig.setScheme(scheme);
    } else
      throw new BuildException("Invalid config, no scheme");

    final String siteprefix = getProperty(project, effectiveConfig, "site.prefix");
    if (siteprefix != null) {
      externalConfig.setPSPrefix(siteprefix);
    } else
      throw new BuildException("Invalid config, no site prefix");

    final String username = getProperty(project, effectiveConfig, "username");
    if (username != null) {
      externalConfig.setUsername(username);
    } else
      throw new BuildException("Invalid config, no username");

    // The user token, anti-CSRF token, password and session id are optional and stay unset when
    // the property is absent.
    final String user_token = getProperty(project, effectiveConfig, "user.token");
    if (user_token != null) {
      externalConfig.setUserToken(user_token);
    }

    final String anticsrftoken = getProperty(project, effectiveConfig, "anticsrftoken");
    if (anticsrftoken != null) {
      externalConfig.setAntiCSRFToken(anticsrftoken);
    }

    // Permits empty passwords
    final String password = getProperty(project, effectiveConfig, "password");
    if (password != null) {
      externalConfig.setPassword(password);
    }

    final String jsessionid = getProperty(project, effectiveConfig, "jsessionid");
    if (jsessionid != null) {
      externalConfig.setJSessionID(jsessionid);
    }

    // uri.host takes precedence. group.host is used only when uri.host is undefined, and with
    // neither the URI host is not set.
    final String uri_host = getProperty(project, effectiveConfig, "uri.host");
    final String group_host = getProperty(project, effectiveConfig, "group.host");
    if (uri_host != null) {
      externalConfig.setUriHost(uri_host);
    } else if (group_host != null) {
      externalConfig.setUriHost(group_host);
    }

    return externalConfig;
  }

  private static @Nullable String getProperty(final Project project,
                                             final String config,
                                             final String localName) {
    // Ant returns null for an undefined property, which is how the checks above detect missing
    // values.
    return project.getProperty("ps.config." + config + '.' + localName);
  }

}
