/*
 * Ant task that collects files from its nested filesets and sends them to the configured group and
 * folder through an Upload. Files are keyed by bare file name, so the first file with a given name
 * wins and later ones are only logged. The Upload is then given the attribute options, the
 * optional notification and workflow elements, and an inner logger, before each file is added and
 * the response fetched. The response can be saved to a file. Any failure either fails the build or
 * is downgraded to a warning, depending on failOnError.
 */
package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.Upload;
import com.obvavik.publishapi.utils.ANTUtils;
import com.obvavik.publishapi.utils.ThreadLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.slf4j.Logger;

public class UploadTask extends Task {

  private final List<FileSet> filesets = new ArrayList<>();

  private String folder;

  private String group;

  /**
   * Stays null unless a nested notification element is created; each createNotification call
   * replaces the previous instance.
   */
  private Notification notification = null;

  private Workflow workflow;

  private boolean unzip = false;

  private boolean resolve = true;

  private boolean validate = true;

  private boolean failOnError = true;

  private boolean deleteZip = true;

  private boolean overwrite = false;

  private boolean overwriteProperties = false;

  private boolean index = true;

  private boolean docid_is_filename = false;

  private String saveuris;

  private String doclabels;

  /**
   * Milliseconds between polls, passed straight to Upload.setPollingInterval.
   */
  private long pollinginterval = 5000L;

  /**
   * Name handed to ANTUtils.buildConfig together with the project to build the upload
   * configuration.
   */
  private String config = "default";

  public void setConfig(String cfg) {
    this.config = cfg;
  }

  public void addFileset(FileSet set) {
    filesets.add(set);
  }

  public void setFolder(String _folder) {
    // Strips one leading and then one trailing slash, so "/docs/a/" becomes "docs/a" but "//docs"
    // keeps one slash; null passes through unchanged.
    _folder = (_folder != null && _folder.startsWith("/"))? _folder.substring(1) : _folder;
    _folder = (_folder != null && _folder.endsWith("/"))? _folder.substring(0, _folder.length() -1) : _folder;
    this.folder = _folder;
  }

  public void setGroup(String _group) {
    this.group = _group;
  }

  public Notification createNotification() {
    this.notification = new Notification();
    return this.notification;
  }

  public void setIndex(boolean _index) {
    this.index = _index;
  }

  public void setUnzip(boolean _unzip) {
    this.unzip = _unzip;
  }

  public void setDeleteZip(boolean deleteZip) {
    this.deleteZip = deleteZip;
  }

  public void setDocidIsFilename(boolean _docid_is_filename) {
    this.docid_is_filename = _docid_is_filename;
  }

  public void setResolve(boolean resolve) {
    this.resolve = resolve;
  }

  public void setFailOnError(boolean failOnError) {
    this.failOnError = failOnError;
  }

  public void setValidate(boolean val) {
    this.validate = val;
  }

  public void setOverwriteProperties(boolean _overwriteProperties) {
    this.overwriteProperties = _overwriteProperties;
  }

  public void setOverwrite(boolean _overwrite) {
    this.overwrite = _overwrite;
  }

  public Workflow createWorkflow() {
    this.workflow = new Workflow();
    return this.workflow;
  }

  public void setSaveURIs(String _uris) {
    this.saveuris = _uris;
  }

  public void setDocLabels(String dlabels) {
    this.doclabels = dlabels;
  }

  public void setPollinginterval(long ms) {
    this.pollinginterval = ms;
  }

  @Override
  public void execute() throws BuildException {
    // Both checks run before the try block, so they always fail the build regardless of
    // failOnError.
    if (this.filesets.size() == 0)
      throw new BuildException("No target directory/files is specfified. Please specify the embedded '<fileset>' argument.");
    if (this.group == null)
      throw new BuildException("Please specify a group name.");

    AntUploadLogger logger = new AntUploadLogger(this);

    try {
      // Keyed by file name only, so the same name in two directories collides; HashMap iteration
      // means upload order does not follow fileset order.
      Map<String, File> to_upload = new HashMap<>();
      for (int i = 0; i < this.filesets.size(); i++) {
        FileSet fs = this.filesets.get(i);
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        File dir = fs.getDir(getProject());
        String[] files = ds.getIncludedFiles();
        for (int j = 0; j < files.length; j++) {
          String file = files[j];
          File f = new File(dir, file);
          // Included files are re-checked because the scan result may name files that no longer
          // exist; missing ones are silently skipped.
          if (f.exists()) {
            if (to_upload.containsKey(f.getName())) {
              this.log("The file "+f.getAbsolutePath()+" is ignored as there is already a file with this name: " + to_upload.get(f.getName()).getAbsolutePath());
            } else {
              to_upload.put(f.getName(), f);
            }
          }
        }
      }

      // BuildException is a RuntimeException, so this is caught below and only warns when
      // failOnError is false.
      if (to_upload.isEmpty())
        throw new BuildException("No files to upload");

      Upload up = new Upload(ANTUtils.buildConfig(this.getProject(), this.config), this.group, this.folder);
      up.setNotification(this.notification);
      up.setWorkflow(this.workflow);
      up.setUploadDetails(this.overwrite, this.overwriteProperties, this.resolve, this.validate, this.index, this.unzip, this.deleteZip);
      up.setPollingInterval(this.pollinginterval);
      up.setUploadLogger(logger);
      // Created URIs are requested only when there is a saveuris path to write them to.
      up.setLoadCreatedURIs(this.saveuris != null);

      String files_uploaded = "";
      for (Iterator<File> iterator = to_upload.values().iterator(); iterator.hasNext();) {
        File f = iterator.next();
        // Labels are split on commas without trimming, so "a, b" gives "a" and " b"; "[filename]"
        // is passed as the document id only when docid_is_filename is set.
        up.addFile(f, "UTF-8", f.getName(), null, docid_is_filename ? "[filename]" : null, doclabels == null ? null : doclabels.split(","));
        // Builds a comma-separated list, e.g. "a.xml, b.xml", with no trailing separator because
        // of the hasNext check.
        files_uploaded += f.getName();
        if (iterator.hasNext())
          files_uploaded +=  ", ";
      }
      this.log("The following files have been sent: " + files_uploaded);

      String response = up.getResponse();
      if (this.saveuris != null) {
        // Overwrites any existing file at the saveuris path with the UTF-8 bytes of the response.
        try (FileOutputStream fout = new FileOutputStream(this.saveuris)) {
          fout.write(response.getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (Exception ex) {
      // The thread id is set only if the upload got far enough to report one; it is logged as a
      // threadid element carrying the group so the failed server job can be traced.
      if (logger.getThreadID() != null) {
        Logger log = AntLogger.newInstance(this);
        String msg = "<threadid group=\"" + group + "\">" + logger.getThreadID() +"</threadid>";
        if (failOnError)
          log.error(msg);
        else
          log.warn(msg);
      }
      if (failOnError) {
        this.log("Failed to upload: "+ex.getMessage(), Project.MSG_ERR);
        throw new BuildException("Error executing Upload: " + ex.getMessage(), ex);
      } else {
        this.log("Failed to upload: "+ex.getMessage(), Project.MSG_WARN);
      }
    }
  }

  /**
   * ThreadLogger adapter that routes status messages to the owning task's Ant log and remembers
   * the thread id for the error handler in execute.
   */
  private static class AntUploadLogger implements ThreadLogger {

    private final UploadTask task;

    private String threadID = null;

    public AntUploadLogger(UploadTask t) {
      this.task = t;
    }

    @Override
    public void addStatus(Status status, String msg) {
      // WARNING and CANCELLED map to warn, COMPLETED to info, FAILED and ERROR to error; any other
      // status is dropped without logging.
      int level;
      if (status == Status.WARNING)
        level = Project.MSG_WARN;
      else if (status == Status.COMPLETED)
        level = Project.MSG_INFO;
      else if (status == Status.CANCELLED)
        level = Project.MSG_WARN;
      else if (status == Status.FAILED)
        level = Project.MSG_ERR;
      else if (status == Status.ERROR)
        level = Project.MSG_ERR;
      else
        return;

      // With failOnError, error-level statuses are thrown to whoever reported them instead of
      // being logged, so the message reaches the build only through the exception.
      if (this.task.failOnError && level == Project.MSG_ERR)
        throw new BuildException(msg);

      this.task.log(msg, level);
    }

    @Override
    public void complete() {}

    @Override
    public String getFinalResponse() {
      return null;
    }

    @Override
    public void setThreadID(String threadid) {
      this.threadID = threadid;
    }

    @Override
    public String getThreadID() {
      return this.threadID;
    }
  }
}
