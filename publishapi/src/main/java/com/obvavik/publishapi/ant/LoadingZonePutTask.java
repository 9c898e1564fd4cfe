package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.MultiPartRequest;
import com.obvavik.publishapi.utils.ANTUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.jspecify.annotations.Nullable;

public class LoadingZonePutTask extends Task {

  private final List<FileSet> filesets = new ArrayList<>();
  private @Nullable String groupName;
  private String folder = "";
  private String config = "default";

  /**
   * Allow to accept multiple fileset in the Ant task.
   *
   * @param set a new fileset
   */
  public void addFileset(FileSet set) {
    this.filesets.add(set);
  }

  /**
   * Set the group name to upload into.
   *
   * @param group the group name
   */
  public void setGroup(String group) {
    this.groupName = group;
  }

  /**
   * @param f folder in which the files will be put in
   *         (ex: folder will end up being a physical directory)
   */
  public void setFolder(String f) {
    // Leading slashes are removed and one trailing slash is added, so "/a/b" becomes "a/b/"; ""
    // and "///" both end up as "", meaning no folder.
    while (f.startsWith("/")) {
      f = f.substring(1);
    }
    if (!f.isEmpty() && !f.endsWith("/")) {
      f = f + "/";
    }
    this.folder = f;
  }

  /**
   * Set the configuration to use for the ObvaVik connection.
   *
   * @param cfg the config
   */
  public void setConfig(String cfg) {
    this.config = cfg;
  }

  /**
   * Execute the Ant task
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {

    if (this.filesets.isEmpty()) throw new BuildException("No target directory/files is specified. "
        + "Please specify the embedded '<fileset>' argument.");
    if (this.groupName == null) throw new BuildException("Please specify a group name.");

    try {

      // Get each file
      Map<String, File> toUpload = new HashMap<>();
      for (FileSet fs : filesets) {
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        File dir = fs.getDir(getProject());
        String[] files = ds.getIncludedFiles();
        for (String included : files) {
          // Backslashes are normalised so keys and folder parts use "/" on every platform.
          String file = included.replace('\\', '/');
          File f = new File(dir, file);
          if (f.exists()) {
            // Keys are the target paths, so the same relative file found in two filesets is
            // uploaded once, and the later fileset wins.
            toUpload.put(this.folder + file, f);
          }
        }
      }
      // This exception is caught below and reported with the "Error executing Upload" prefix.
      if (toUpload.isEmpty()) throw new BuildException("No files to upload");

      // Create the multipart request
      Map<String, Object> params = new HashMap<>();
      params.put("group", this.groupName);
      ExternalConfig psconfig = ANTUtils.buildConfig(this.getProject(), this.config);
      MultiPartRequest put = new MultiPartRequest(psconfig, "/api/upload", params);
      List<String> filesUploaded = new ArrayList<>(toUpload.size());

      // The folder part and the file part of an entry share one number, because fileNumber is only
      // incremented in the file part. For example, "x/y/a.psml" sends folder-1 = "x/y" and file-1
      // = a.psml. The HashMap gives no fixed order for the numbering.
      int fileNumber = 1;
      for (Map.Entry<String, File> entry : toUpload.entrySet()) {
        String filepath = entry.getKey();
        File f = entry.getValue();

        // Files at the root of the folder have no "/" in their key and get no folder part.
        if (filepath.indexOf('/') != -1) {
          // Add a part that is the folder
          String folder = filepath.substring(0, filepath.lastIndexOf('/'));
          put.addPart(folder.getBytes(StandardCharsets.UTF_8), "UTF-8", "text/plain", Collections.singletonMap(
              "Content-Disposition",
              "form-data; name=\"folder-" + fileNumber + "\""));
        }

        // Add a part for each file
        try (InputStream in = new FileInputStream(f)) {
          put.addPart(in, "UTF-8", "text/plain", Collections.singletonMap(
              "Content-Disposition",
              "form-data; name=\"file-" + fileNumber++ + "\"; filename=\"" + f.getName() + "\""));
        }
        filesUploaded.add(f.getName());
      }

      log("The following files have been sent: " + String.join(", ", filesUploaded));

      // Execute the upload to the server
      put.getResponse();

    } catch (Exception e) {
      // Unexpected exceptions are printed in full because only their message is passed on in the
      // BuildException.
      if (!(e instanceof BuildException)) e.printStackTrace(System.out);
      throw new BuildException("Error executing Upload: " + e.getMessage());
    }
  }

}
