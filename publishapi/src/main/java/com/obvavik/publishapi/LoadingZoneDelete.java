package com.obvavik.publishapi;

import org.jspecify.annotations.Nullable;

/**
 * Deletes a file from the loading zone of a member in a group.
 */
public class LoadingZoneDelete {

  private final String path;
  private final String group;
  private final String member;
  private final ExternalConfig config;

  /**
   * @param path   The path of the file in the loading zone
   * @param group  The group of the loading zone
   * @param member The member, or null for the username of the config
   * @param config The configuration of the server
   */
  public LoadingZoneDelete(String path, String group, @Nullable String member, ExternalConfig config) {
    this.path = path;
    this.group = group;
    this.member = member != null ? member : config.getUsername();
    this.config = config;
  }

  /**
   * @throws ObvavikException if the file could not be deleted, e.g. it is not in the loading zone
   */
  public void delete() throws ObvavikException {
    Request request = new Request("/service/members/" + Download.URLEncode(this.member)
        + "/groups/" + Download.URLEncode(this.group) + "/loadingzone/delete", this.config);
    request.addParameter("path", this.path);
    request.send();
  }

}
