package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.Upload;
import com.obvavik.publishapi.utils.ANTUtils;
import com.obvavik.publishapi.utils.ThreadLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Ant task that uploads the files of nested filesets to a group, optionally into a folder.
 */
public class UploadTask extends Task {

  /**
   * The files to include
   */
  private final List<FileSet>filesets = new ArrayList<>();

  /**
   * The group
   */
  private @Nullable String group;

  /**
   * The notification
   */
  private @Nullable Notification notification = null;

  /**
   * The workflow
   */
  private @Nullable Workflow workflow;

  /**
   * The folder
   */
  private @Nullable String folder;

  /**
   * The document labels
   */
  private @Nullable String doclabels;

  /**
   * Set true if the file(s) should be unzip
   */
  private boolean unzip = false;

  /**
   * Set true if the uploaded file(s) resolved against
   * project dtds
   */
  private boolean resolve = true;

  /**
   * Set true to validate against dtd
   */
  private boolean validate = true;

  /**
   * Whether to fail the build on error
   */
  private boolean failOnError = true;

  /**
   * Remove .zip file after unzip
   */
  private boolean deleteZip = true;

  /**
   * Set true of overwriting existing files
   */
  private boolean overwrite = false;

  /**
   * Set true of overwriting the properties after upload
   */
  private boolean overwriteProperties = false;

  /**
   * Set true if the file(s) should be indexed after
   * upload
   */
  private boolean index = true;

  /**
   * Use filename as uri
   */
  private boolean docidIsFilename = false;

  /**
   * Save URIs path
   */
  private @Nullable String saveuris;

  /**
   * Whether to parse save uris
   */
  private boolean parseuris = false;

  /**
   * Polling interval in ms
   */
  private long pollinginterval = 5000;

  /**
   * Synchronise folder
   */
  private boolean syncFolder = false;

  /**
   * Configuration
   */
  private String config = "default";

  /**
   * Sets the configuration to use.
   * @param config the configuration name.
   */
  public void setConfig(String config) {
    this.config = config;
  }

  /**
   * Adds a set of files (nested fileset attribute).
   * @param set <code>FileSet</code>.
   */
  public void addFileset(FileSet set) {
    this.filesets.add(set);
  }

  /**
   * Set the folder in which to index
   * 
   * @param f the root folder
   */
  public void setFolder(@Nullable String f) {
    // Strips at most one leading and one trailing slash. For example, "/docs/a/" becomes "docs/a"
    // and "//x" becomes "/x". A null value stays null.
    f = f != null && f.startsWith("/") ? f.substring(1) : f;
    f = f != null && f.endsWith("/")? f.substring(0, f.length()-1) : f;
    this.folder = f;
  }

  /**
   * The name of the group under which the uploaded files will be available in ObvaVik.
   * @param group the group name.
   */
  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * Add notification
   * 
   * @return a new notification
   */
  public Notification createNotification() {
    this.notification = new Notification();
    return this.notification;
  }

  /**
   * Set index after upload
   * 
   * @param index index
   */
  public void setIndex(boolean index) {
    this.index = index;
  }

  /**
   * @param unzip if <code>true</code> the file(s) uploaded will be unzipped.
   */
  public void setUnzip(boolean unzip) {
    this.unzip = unzip;
  }

  /**
   * Delete Zip after upload
   * 
   * @param deleteZip delete
   */
  public void setDeleteZip(boolean deleteZip) {
    this.deleteZip = deleteZip;
  }

  /**
   * Use filename as the document uri
   *
   * @param docidIsFilename docidIsfilename
   */
  public void setDocidIsFilename(boolean docidIsFilename) {
    this.docidIsFilename = docidIsFilename;
  }

  /**
   * Do dtds resolve to the target of the upload
   * 
   * @param resolve resolve
   */
  public void setResolve(boolean resolve) {
    this.resolve = resolve;
  }

  /**
   * If any errors occur fail the build
   * 
   * @param failOnError fail on error
   */
  public void setFailOnError(boolean failOnError) {
    this.failOnError = failOnError;
  }

  /**
   * Validate the uploaded file(s) against dtds
   * 
   * @param val validate
   */
  public void setValidate(boolean val) {
    this.validate = val;
  }

  /**
   * Set Overwrite properties
   */
  public void setOverwriteProperties(boolean overwriteProperties) {
    this.overwriteProperties = overwriteProperties;
  }

  /**
   * @param overwrite If <code>true</code> existing files are overwritten.
   */
  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  /**
   * Add a workflow to folder
   * 
   * @return a workflow object for nesting
   */

  public Workflow createWorkflow() {
    this.workflow = new Workflow();
    return this.workflow;
  }

  /**
   * Save URIs
   * 
   * @param uris the path to save the URIs responses
   */
  public void setSaveURIs(String uris) {
    this.saveuris = uris;
  }

  /**
   * Whether to parse the URIS while saving
   * 
   * @param parse parse
   */
  public void setParseUris(boolean parse) {
    this.parseuris = parse;
  }

  /**
   * Add the comma separated labels to apply to the document
   * @param dlabels document labels
   */
  public void setDocLabels(String dlabels) {
    this.doclabels = dlabels;
  }

  /**
   * Set the polling interval in milliseconds
   * @param ms time in ms
   */
  public void setPollinginterval(long ms) {
    this.pollinginterval = ms;
  }

  /**
   * Set sync folder
   * @param sync sync
   */
  public void setSyncFolder(boolean sync) {
    this.syncFolder = sync;
  }

  @Override
  public void execute() throws BuildException {
    // Both checks sit outside the try, so they fail the build even when failOnError is false.
    if (this.filesets.isEmpty())
      throw new BuildException("No target directory/files is specfified. Please specify the embedded '<fileset>' argument.");
    if (this.group == null)
      throw new BuildException("Please specify a group name.");
    AntUploadLogger logger = new AntUploadLogger(this);
    try {
      // run through filesets (dirs and files)
      Map<String, File> toUpload = new HashMap<>();
      for (FileSet fs : this.filesets) {
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        File dir = fs.getDir(getProject());
        String[] filenames = ds.getIncludedFiles();
        for (String filename : filenames) {
          File f = new File(dir, filename);
          // Skips included names that no longer exist on disk.
          if (f.exists()) {
            // Files are keyed by bare file name, so same-named files from different folders or
            // filesets clash. The first one found is kept and later ones are logged and skipped.
            if (!toUpload.containsKey(f.getName())) {
              toUpload.put(f.getName(), f);
            } else {
              log("The file "+ f.getAbsolutePath() +" is ignored as there is already a file with this name: " + toUpload.get(f.getName()).getAbsolutePath());
            }
          }
        }
      }
      // This is thrown inside the try, so the catch below handles it. With failOnError false it
      // only becomes a warning.
      if (toUpload.isEmpty())
        throw new BuildException("No files to upload");

      // create upload module
      Upload up = new Upload(ANTUtils.buildConfig(getProject(), this.config), this.group, this.folder);

      // notification
      up.setNotification(this.notification);

      // workflow
      up.setWorkflow(this.workflow);

      // setup upload details
      up.setUploadDetails(this.overwrite, this.overwriteProperties, this.resolve, this.validate, this.index, this.unzip, this.deleteZip);

      up.setPollingInterval(this.pollinginterval);

      up.setSyncFolder(this.syncFolder);

      // setup logger
      up.setUploadLogger(logger);

      // setup URI
      up.setLoadCreatedURIs(this.saveuris != null);

      // setup parse uris
      up.setParseCreatedURIs(this.parseuris);

      // load files in Upload module
      StringBuilder filesUploaded = new StringBuilder();
      // HashMap order, so files are not added in fileset order.
      for (File f : toUpload.values()) {
        // Every file is declared UTF-8. "[filename]" is passed as the doc ID when docidIsFilename
        // is set. Labels are split on commas without trimming, so "a, b" gives "a" and " b".
        up.addFile(f, "UTF-8", f.getName(), null, this.docidIsFilename ? "[filename]" : null, this.doclabels == null ? null : this.doclabels.split(","));
        if (filesUploaded.length() > 0) filesUploaded.append(", ");
        filesUploaded.append(f.getName());
      }
      log("The following files have been sent: "+filesUploaded);

      // do the upload
      String response = up.getResponse();

      // set uri id
      List<String> ids = up.getUriIds();
      if (ids != null) {
        // Ids are joined with commas, for example "12,13", for later targets to read.
        getProject().setProperty("ps.upload.uriids", String.join(",", ids));
      }

      // save uris
      if (this.saveuris != null) {
        // A relative saveuris path resolves against the working directory, not the project base
        // dir. Any existing file there is overwritten.
        try (FileOutputStream fout = new FileOutputStream(this.saveuris)) {
          fout.write(response.getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (Exception ex) {
      // The thread ID is only known if one was assigned before the failure. Logging it lets the
      // server-side process be traced.
      if (logger.getThreadID() != null) {
        Logger log = AntLogger.newInstance(this);
        String msg = "<threadid group=\"" + this.group +"\">" + logger.getThreadID() +"</threadid>";
        if (this.failOnError) {
          log.error(msg);
        } else {
          log.warn(msg);
        }
      }

      // With failOnError false the failure is only logged and the build goes on.
      if (this.failOnError) {
        log("Failed to upload: "+ex.getMessage(), Project.MSG_ERR);
        throw new BuildException("Error executing Upload: "+ex.getMessage(), ex);
      } else {
        log("Failed to upload: "+ex.getMessage(), Project.MSG_WARN);
      }
    }
  }

  /**
   * Bridges upload status messages to the Ant log and keeps the last thread ID received.
   */
  private static class AntUploadLogger implements ThreadLogger {

    /**
     * The task
     */
    private final UploadTask task;

    /**
     * The thread id
     */
    private @Nullable String threadID = null;

    /**
     * @param t task
     */
    public AntUploadLogger(UploadTask t) {
      this.task = t;
    }

    @Override
    public void addStatus(Status status, String msg) {
      // WARNING and CANCELLED map to warn, COMPLETED to info, FAILED and ERROR to error. Any other
      // status is dropped.
      int level;
      if (status == Status.WARNING) {
        level = Project.MSG_WARN;
      } else if (status == Status.COMPLETED) {
        level = Project.MSG_INFO;
      } else if (status == Status.CANCELLED) {
        level = Project.MSG_WARN;
      } else if (status == Status.FAILED) {
        level = Project.MSG_ERR;
      } else if (status == Status.ERROR) {
        level = Project.MSG_ERR;
      } else {
        return;
      }
      // With failOnError, an error status throws instead of being logged, so the message reaches
      // the build as the exception.
      if (this.task.failOnError && level == Project.MSG_ERR)
        throw new BuildException(msg);
      this.task.log(msg, level);
    }

    @Override
    public void complete() {
      // nothing to do
    }

    @Override
    public @Nullable String getFinalResponse() {
      // No final response is kept by this logger.
      return null;
    }

    @Override
    public void setThreadID(String threadid) {
      this.threadID = threadid;
    }

    @Override
    public @Nullable String getThreadID() {
      return this.threadID;
    }

  }

}
