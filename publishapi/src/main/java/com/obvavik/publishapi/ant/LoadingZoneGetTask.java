package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.LoadingZoneGet;
import com.obvavik.publishapi.utils.ANTUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;

public class LoadingZoneGetTask extends Task {

  private @Nullable String path = null;
  private @Nullable String paths = null;
  private @Nullable String destination = null;
  private @Nullable String group = null;
  private String config = "default";
  private boolean failOnError = true;
  private boolean subfolders = true;

  /**
   * Set the path provided in the task
   * @param path the path to download
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Set the paths provided in the task
   * @param paths the paths to download (separated by |)
   */
  public void setPaths(String paths) {
    this.paths = paths;
  }

  /**
   * Set the destination provided in the task
   * @param dest the destination
   */
  public void setDestination(String dest) {
    this.destination = dest;
  }

  /**
   * Set the group provided in the task
   * @param group the group to use
   */
  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * Set the configuration provided in the task
   * @param config the config to use
   */
  public void setConfig(String config) {
    this.config = config;
  }

  /**
   * Set the subfolders provided in the task
   * @param yes get full path
   */
  public void setSubfolders(boolean yes) {
    this.subfolders = yes;
  }

  /**
   * The task must fail if there is an error
   * @param fail fail the task when error
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Execute the Ant task
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {
    if (this.path == null && this.paths == null) throw new BuildException("Path to download is not specified.");
    if (this.group == null) throw new BuildException("Group is not specified.");
    if (this.destination == null) throw new BuildException("Please specify a destination directory.");
    List<String> errors;
    // When both path and paths are set, only path is downloaded.
    if (this.path != null) {
      errors = downloadPath(this.path);
    } else {
      errors = new ArrayList<>();
      // The split is on a literal "|", and entries ending in "/" are skipped with a warning
      // instead of being downloaded.
      String[] paths = this.paths.split("\\|");
      for (String p : paths) {
          if (p.endsWith("/")) {
            log("Path " + p + " is ignored as it points to a folder.", Project.MSG_WARN);
          } else {
            errors.addAll(downloadPath(p));
          }
      }
    }
    while (!errors.isEmpty()) {
      log(errors.remove(0), Project.MSG_ERR);
    }
  }

  private List<String> downloadPath(String thepath) {
    // Only checked when assertions are enabled; execute has already rejected a null destination or
    // group.
    assert this.destination != null && this.group != null;
    List<String> errors = new ArrayList<>();
    File whereTo = new File(this.destination);
    String filename;
    int i = thepath.lastIndexOf("/");
    // For example, "docs/a/b.psml" gives "b.psml", and a path without "/" is used whole.
    filename = i != -1 ? thepath.substring(i + 1): thepath;
    // With subfolders, the remote path is kept under the destination ("dest/docs/a/b.psml");
    // without it, every file lands flat in the destination ("dest/b.psml"), so equal names
    // overwrite each other.
    File saveAs = new File(whereTo, this.subfolders ? thepath: filename);
    try {
      ExternalConfig psconfig = ANTUtils.buildConfig(this.getProject(), this.config);
      LoadingZoneGet lzg = new LoadingZoneGet(thepath, this.group, psconfig);
      whereTo.mkdirs();
      if (!whereTo.exists()) throw new BuildException("Could not create destination directory: "+whereTo.getAbsolutePath());
      // This creates the intermediate folders needed when subfolders keeps the remote path.
      saveAs.getParentFile().mkdirs();
      if (!saveAs.exists() && !saveAs.createNewFile())
        throw new BuildException("Could not create local file "+saveAs.getAbsolutePath());
      lzg.saveAs(saveAs);
    } catch (BuildException e) {
      throw e;
    } catch (Exception e) {
      if (this.failOnError)
        throw new BuildException("Failed to download the path " + thepath +": "+e.getMessage(), e);
      else {
        // With failOnError false, the failure is logged only at info level, and any partly written
        // local file is removed.
        log("Failed to download the path " + thepath +": "+e.getMessage(), Project.MSG_INFO);
        //noinspection ResultOfMethodCallIgnored
        saveAs.delete();
      }
    }
    return errors;
  }

}
