package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.MultiPartRequest;
import com.obvavik.publishapi.utils.ANTUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that uploads the files matched by its filesets to a group in one multipart "upload"
 * request.
 */
public class LoadingZonePutTask extends Task {

  private final List<FileSet> filesets = new ArrayList<>();

  private String groupName;

  private String folder = "";

  private String config = "default";

  /**
   * Adds a set of files that will be processed
   *
   * @param set the set of files
   */
  public void addFileset(FileSet set) {
    this.filesets.add(set);
  }

  /**
   * Set the group
   *
   * @param group Name of the group to use.
   */
  public void setGroup(String group) {
    this.groupName = group;
  }

  /**
   * Set the folder in loading zone to upload to.
   *
   * @param f The folder to upload to
   */
  public void setFolder(String f) {
    // Leading slashes are stripped and a trailing slash is added, so "/a/b" becomes "a/b/". An
    // empty folder stays empty, which means no prefix.
    while (f.startsWith("/")) {
      f = f.substring(1);
    }
    if (!f.isEmpty() && !f.endsWith("/")) {
      f = f + "/";
    }
    this.folder = f;
  }

  /**
   * Set the config file name.
   *
   * @param cfg Name of the config file.
   */
  public void setConfig(String cfg) {
    this.config = cfg;
  }

  /**
   * The method executing the task
   *
   * @throws BuildException on error
   */
  @Override
  public void execute() throws BuildException {

    if (this.filesets.size() == 0)
      throw new BuildException("No target directory/files is specfified. Please specify the embedded '<fileset>' argument.");

    if (this.groupName == null)
      throw new BuildException("Please specify a group name.");

    try {

      // Files are keyed by target path, so the same relative name from two filesets keeps only the
      // last file.
      Map<String, File> toUpload = new HashMap<>();

      for (int i = 0; i < this.filesets.size(); i++) {

        FileSet fs = this.filesets.get(i);

        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        File dir = fs.getDir(getProject());
        String[] files = ds.getIncludedFiles();
        for (String name : files) {
          // Backslashes are turned into '/' so Windows relative paths produce folder parts.
          String file = name.replace('\\', '/');
          File f = new File(dir, file);
          if (f.exists())
            toUpload.put(this.folder + file, f);
        }
      }

      // This exception is caught below and rethrown with the "Error executing Upload:" prefix.
      if (toUpload.isEmpty()) {
        // No files to upload
        throw new BuildException("No files to upload");
      }

      Hashtable<String, Object> params = new Hashtable<>();
      params.put("group", this.groupName);
      ExternalConfig psconfig = ANTUtils.buildConfig(getProject(), this.config);
      MultiPartRequest put = new MultiPartRequest(psconfig, "upload", params);

      // Add the files
      String files_uploaded = "";
      int fileNumber = 1;
      // HashMap order decides the upload order and the numbering, and that order is not fixed.
      for (String filepath : toUpload.keySet()) {

        File f = toUpload.get(filepath);

        // If the filepath is different from the filename it contains a folder - which we add as a "part" (on its own without the filename)
        int lastSlash = filepath.indexOf('/');
        if (lastSlash != -1) {
          String folder = filepath.substring(0, filepath.lastIndexOf('/'));
          // The folder part uses the current number, so folder-N pairs with the file-N part that
          // follows.
          put.addPart(folder.getBytes("UTF-8"), "UTF-8", "text/plain", Collections.singletonMap("Content-Disposition",
          "form-data; name=\"folder-" + fileNumber + "\""));
        }

        try (InputStream in = new FileInputStream(f)) {
          // fileNumber only increases here, so files are numbered 1 to n with no gaps.
          put.addPart(in, "UTF-8", "text/plain", Collections.singletonMap("Content-Disposition",
          "form-data; name=\"file-" + (fileNumber++) + "\"; filename=\"" + f.getName() + "\""));
        }
        files_uploaded += f.getName();
        files_uploaded += ", ";
      }

      // The log line is written before the request is sent.
      log("The following files have been sent: " + files_uploaded.replaceAll(", $", ""));
      put.getResponse();
      return;

    } catch (Exception e) {
      // Every exception is rethrown as a new BuildException that carries only the message.
      if (!(e instanceof BuildException)){
        e.printStackTrace(System.out);
      }
      throw new BuildException("Error executing Upload: " + e.getMessage());
    }

  }

}
