package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.LoadingZoneDelete;
import com.obvavik.publishapi.utils.ANTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;

public class LoadingZoneDeleteTask extends Task {

  private @Nullable String path = null;
  private @Nullable String paths = null;
  private String config = "default";
  private @Nullable String group = null;

  /**
   * Set the path provided in the task
   * @param path the path to delete
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Set the paths provided in the task
   * @param paths the paths to delete (separated by |)
   */
  public void setPaths(String paths) {
    this.paths = paths;
  }

  /**
   * Set the configuration provided in the task
   * @param config the config to use
   */
  public void setConfig(String config) {
    this.config = config;
  }

  /**
   * Set the group provided in the task
   * @param group the group to use
   */
  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * Execute the Ant task
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {
    if (this.path == null && this.paths == null) throw new BuildException("Path to download is not specified.");
    if (this.group == null) throw new BuildException("Group is not specified.");
    List<String> errors;
    // When both path and paths are set, only path is deleted.
    if (this.path != null) {
      errors = deletePath(this.path);
    } else {
      errors = new ArrayList<>();
      // The split is on a literal "|". Trailing empty entries are dropped, but an empty entry
      // between two bars, as in "a||b", is passed on as "".
      String[] paths = this.paths.split("\\|");
      for (String p : paths) {
        if (p.endsWith("/")) {
          log("Path " + p + " is ignored as it points to a folder.", Project.MSG_WARN);
        } else {
          // Errors are collected so one failed path does not stop the others.
          errors.addAll(deletePath(p));
        }
      }
    }
    // Failures are only logged at error level; the task itself never fails because of them.
    while (!errors.isEmpty()) {
      log(errors.remove(0), Project.MSG_ERR);
    }
  }

  private List<String> deletePath(String thepath) {
    List<String> errors = new ArrayList<>();
    try {
      LoadingZoneDelete lzd = new LoadingZoneDelete(thepath, this.group, null, ANTUtils.buildConfig(this.getProject(), this.config));
      lzd.delete();
    } catch (Exception e) {
      // Every exception, including a config failure, becomes an error message for that path.
      errors.add("Failed to delete the path " + thepath +": "+e.getMessage());
    }
    return errors;
  }

}
