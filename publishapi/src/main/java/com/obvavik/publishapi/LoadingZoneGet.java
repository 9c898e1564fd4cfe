package com.obvavik.publishapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Downloads a file from the loading zone of the member in a group.
 */
public class LoadingZoneGet {

  private final String path;
  private final String group;
  private final ExternalConfig config;

  /**
   * @param path   The path of the file in the loading zone
   * @param group  The group of the loading zone
   * @param config The configuration of the server, whose username is the member
   */
  public LoadingZoneGet(String path, String group, ExternalConfig config) {
    this.path = path;
    this.group = group;
    this.config = config;
  }

  /**
   * Saves the file.
   *
   * @param file The local file to write
   * @throws ObvavikException if the file could not be downloaded or written
   */
  public void saveAs(File file) throws ObvavikException {
    Request request = new Request("/service/members/" + Download.URLEncode(this.config.getUsername())
        + "/groups/" + Download.URLEncode(this.group) + "/loadingzone/"
        + Download.URLEncode(this.path.startsWith("/") ? this.path.substring(1) : this.path), this.config);
    request.send();
    try {
      Files.write(file.toPath(), request.getResponse());
    } catch (IOException ex) {
      throw new ObvavikException("Failed to write " + file.getAbsolutePath() + ": " + ex.getMessage(), ex);
    }
  }

}
