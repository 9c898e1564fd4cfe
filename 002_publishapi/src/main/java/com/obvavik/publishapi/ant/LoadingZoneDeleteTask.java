package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.LoadingZoneDelete;
import com.obvavik.publishapi.utils.ANTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that deletes one or more paths from a group through LoadingZoneDelete.
 */
public class LoadingZoneDeleteTask extends Task {

  /**
   * The path to delete.
   */
  private String path = null;

  private String paths = null;

  /**
   * The path to the configuration file.
   */
  private String config = "default";

  private String group = null;

  /**
   * Sets the path to the configuration file.
   *
   * @param cfg Path to the configuration file
   */
  public void setConfig(String cfg) {
    this.config = cfg;
  }

  /**
   * Sets the path (overrides arguments)
   *
   * @param _path The path
   */
  public void setPath(String _path) {
    this.path = _path;
  }

  /**
   * Sets the paths (overrides arguments)
   *
   * @param _paths The paths as string, with '|' as separator
   */
  public void setPaths(String _paths) {
    this.paths = _paths;
  }

  /**
   * Sets the group variable
   *
   * @param g The group
   */
  public void setGroup(String g) {
    this.group = g;
  }

  /**
   * Runs the loadingzone task delete with the
   * vars and config set by class vars.
   *
   * @throws BuildException If a problems occurs.
   */
  @Override
  public void execute() throws BuildException {

    if (this.path == null && this.paths == null) throw new BuildException("Path to download is not specified.");

    if (this.group == null) throw new BuildException("Group is not specified.");

    List<String> errors;

    // When both path and paths are set, only path is used.
    if (this.path != null) {
      errors = deletePath(this.path);
    } else {
      errors = new ArrayList<>();
      // split drops trailing empty entries, but an empty entry between two '|' separators still
      // reaches deletePath.
      String[] P = this.paths.split("\\|");
      for (int i = 0; i < P.length; i++) {
        // Entries ending in "/" are folders, so they are skipped with a warning instead of
        // deleted.
        if (P[i].endsWith("/")) {
          log("Path "+P[i]+" is ignored as it points to a folder.", Project.MSG_WARN);
        } else {
          errors.addAll(deletePath(P[i]));
        }
      }
    }

    // Failures are only logged at error level, so the build never fails on a delete error.
    while (!errors.isEmpty()) {
      log(errors.remove(0).toString(), Project.MSG_ERR);
    }
  }

  /**
   * Each failure is caught and turned into a message. On success the list is empty.
   */
  private List<String> deletePath(String thepath) {

    List<String> errors = new ArrayList<>();

    try {
      // The config is built once per path, so a bad config gives one error per path.
      LoadingZoneDelete lzd = new LoadingZoneDelete(thepath, this.group, null, ANTUtils.buildConfig(getProject(), this.config));
      lzd.delete();

    } catch (Exception e) {
      errors.add("Failed to delete the path " + thepath + ": " + e.getMessage());
    }
    return errors;
  }

}
