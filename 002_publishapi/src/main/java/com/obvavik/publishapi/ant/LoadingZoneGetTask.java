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

/**
 * Ant task that downloads one or more paths of a group into a local destination directory.
 */
public class LoadingZoneGetTask extends Task {

  /**
   * The path to download.
   */
  private String path = null;

  private String paths = null;

  private String destination = null;

  /**
   * The path to the configuration file.
   */
  private String config = "default";

  private String group = null;

  private boolean failOnError = true;

  private boolean subfolders = true;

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
   * @param p The path
   */
  public void setPath(String p) {
    this.path = p;
  }

  /**
   * Sets the path (overrides arguments)
   *
   * @param p The paths as string, with '|' as separator
   */
  public void setPaths(String p) {
    this.paths = p;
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
   * Sets the destination directory
   *
   * @param d The destination directory
   */
  public void setDestination(String d) {
    this.destination = d;
  }

  /**
   * Sets whether to use sub-folders or not
   *
   * @param sf True if using sub-folders
   */
  public void setSubfolders(boolean sf) {
    this.subfolders = sf;
  }

  /**
   * Sets if build should fail if any error caught whilst downloading (default true)
   *
   * @param fail If build should fail
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Runs the loadingzone task download with the
   * vars and config set by class vars.
   *
   * @throws BuildException If a problems occurs.
   */
  @SuppressWarnings("resource")
  @Override
  public void execute() throws BuildException {
    if (this.path == null && this.paths == null) {
      throw new BuildException("Path to download is not specified.");
    }
    if (this.group == null) {
      throw new BuildException("Group is not specified.");
    }
    if (this.destination == null) {
      throw new BuildException("Please specify a destination directory.");
    }

    List<String> errors;
    // When both path and paths are set, only path is used.
    if (this.path != null) {
      errors = downloadPath(this.path);
    } else {
      errors = new ArrayList<>();
      // split drops trailing empty entries, and entries ending in "/" are skipped as folders.
      String[] P = this.paths.split("\\|");
      for (String p : P) {
        if (p.endsWith("/")) {
          log("Path " + p + " is ignored as it points to a folder.", Project.MSG_WARN);
        } else {
          errors.addAll(downloadPath(p));
        }
      }
    }

    while (!errors.isEmpty()) {
      log(errors.remove(0).toString(), Project.MSG_ERR);
    }
  }

  /**
   * When failOnError is true a failure fails the build. Otherwise it is logged at info level and
   * the local file is deleted.
   */
  private List<String> downloadPath(String p) {
    List<String> errors = new ArrayList<>();

    File whereTo = new File(this.destination);
    int i = p.lastIndexOf("/");
    // For "docs/a.psml" this gives "a.psml". With subfolders the file is saved as
    // destination/docs/a.psml, without them as destination/a.psml.
    String file = (i != -1) ? p.substring(i + 1) : p;
    File saveAs = new File(whereTo, this.subfolders ? p : file);

    try {

      // Building the config inside the try puts config errors under the failOnError rule.
      ExternalConfig psconfig = ANTUtils.buildConfig(getProject(), this.config);
      LoadingZoneGet lzg = new LoadingZoneGet(p, this.group, psconfig);

      whereTo.mkdirs();
      if (!whereTo.exists()) {
        throw new BuildException("Could not create destination directory: " + whereTo.getAbsolutePath());
      }
      // The parent may sit below the destination when subfolders is true, so it is created as
      // well.
      saveAs.getParentFile().mkdirs();
      // An existing local file is kept and not recreated before saving.
      if (!saveAs.exists() && !saveAs.createNewFile()) {
        throw new BuildException("Could not create local file " + saveAs.getAbsolutePath());
      }
      lzg.saveAs(saveAs);

    } catch (BuildException ex) {
      // Directory and file creation errors are rethrown so they fail the build even when
      // failOnError is false.
      throw ex;
    } catch (Exception e) {
      if (this.failOnError) {
        throw new BuildException("Failed to download the path " + p + ": " + e.getMessage(), e);
      } else {
        log("Failed to download the path " + p + ": " + e.getMessage(), Project.MSG_INFO);
        // This also deletes a file that existed before the task ran.
        saveAs.delete();
      }
    }

    return errors;
  }

}
