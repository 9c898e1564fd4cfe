package com.obvavik.publishapi;

import com.obvavik.publishapi.ant.Notification;
import com.obvavik.publishapi.ant.Workflow;
import com.obvavik.publishapi.utils.ThreadLogger;
import com.obvavik.publishapi.utils.ThreadPoller;
import com.obvavik.publishapi.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Uploads files to a group of the ObvaVik server in one request, then polls the upload thread
 * until it ends.
 */
public class Upload {

  private final ExternalConfig config;
  private final String group;
  private final @Nullable String folder;

  /** The options, sent as parameters */
  private final Map<String, Object> parameters = new HashMap<>();

  /** The files to upload */
  private final List<FileToUpload> files = new ArrayList<>();

  private long pollingInterval = 1000 * 2;
  private @Nullable ThreadLogger logger = null;
  private boolean parseCreatedURIs = false;
  private @Nullable List<String> uriIds = null;

  /**
   * @param config The configuration of the server, whose username is the member
   * @param group  The group to upload into
   * @param folder The folder of the group to upload into, null for its root
   */
  public Upload(ExternalConfig config, String group, @Nullable String folder) {
    this.config = config;
    this.group = group;
    this.folder = folder;
  }

  public void setNotification(@Nullable Notification notification) {
    if (notification == null) return;
    parameter("notify", notification.getNotify());
    parameter("notification-subject", notification.getSubject());
    parameter("notification-content", notification.getContent());
    parameter("notification-labels", notification.getLabels());
  }

  public void setWorkflow(@Nullable Workflow workflow) {
    if (workflow == null) return;
    parameter("workflow-status", workflow.getStatus());
    parameter("workflow-priority", workflow.getPriority());
    parameter("workflow-assignedto", workflow.getAssignedto());
  }

  public void setUploadDetails(boolean overwrite, boolean overwriteProperties, boolean resolve,
      boolean validate, boolean index, boolean unzip, boolean deleteZip) {
    parameter("overwrite", overwrite);
    parameter("overwrite-properties", overwriteProperties);
    parameter("resolve", resolve);
    parameter("validate", validate);
    parameter("index", index);
    parameter("unzip", unzip);
    parameter("delete-zip", deleteZip);
  }

  /** @param ms The delay between two polls of the upload thread */
  public void setPollingInterval(long ms) {
    this.pollingInterval = ms;
  }

  /** @param sync Whether the other files of the folder are deleted */
  public void setSyncFolder(boolean sync) {
    parameter("sync-folder", sync);
  }

  /** @param logger Receives the messages of the upload thread */
  public void setUploadLogger(ThreadLogger logger) {
    this.logger = logger;
  }

  /** @param load Whether the final response lists the URIs created */
  public void setLoadCreatedURIs(boolean load) {
    parameter("load-uris", load);
  }

  /** @param parse Whether the ids of the URIs in the final response are read */
  public void setParseCreatedURIs(boolean parse) {
    this.parseCreatedURIs = parse;
  }

  /**
   * Adds a file to upload.
   *
   * @param file        The file
   * @param encoding    Its encoding
   * @param filename    The name it gets on the server
   * @param description Its description, may be null
   * @param docid       Its document ID, "[filename]" for its file name, may be null
   * @param labels      Its labels, may be null
   */
  public void addFile(File file, String encoding, String filename, @Nullable String description,
      @Nullable String docid, String @Nullable [] labels) {
    this.files.add(new FileToUpload(file, encoding, filename, description, docid,
        labels == null ? null : String.join(",", labels)));
  }

  /**
   * Uploads the files and polls the upload thread until it ends.
   *
   * @return the final response of the thread
   * @throws ObvavikException if the upload could not be sent or polled
   */
  public String getResponse() throws ObvavikException {
    parameter("folder", this.folder);
    MultiPartRequest request = new MultiPartRequest(this.config, "/service/members/"
        + Download.URLEncode(this.config.getUsername()) + "/groups/" + Download.URLEncode(this.group)
        + "/upload", this.parameters, false, true);
    int n = 1;
    for (FileToUpload f : this.files) {
      try (InputStream in = new FileInputStream(f.file)) {
        request.addPart(in, f.encoding, "application/octet-stream", Collections.singletonMap(
            "Content-Disposition", "form-data; name=\"file-" + n + "\"; filename=\"" + f.filename + "\""));
      } catch (IOException ex) {
        throw new ObvavikException("Failed to read " + f.file + ": " + ex.getMessage(), ex);
      }
      // A null value adds no part
      request.addPart(f.docid, "text/plain", disposition("docid-" + n));
      request.addPart(f.labels, "text/plain", disposition("labels-" + n));
      request.addPart(f.description, "text/plain", disposition("description-" + n));
      n++;
    }
    ThreadPoller poller = new ThreadPoller(this.config);
    poller.setPollingInterval(this.pollingInterval);
    if (this.logger != null) poller.setLogger(this.logger);
    String response = poller.poll(request.getResponse());
    if (this.parseCreatedURIs) {
      List<String> ids = new ArrayList<>();
      XMLUtils.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), new DefaultHandler() {
        private boolean inUri = false;
        private @Nullable StringBuilder id = null;
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          if ("uri".equals(localName)) this.inUri = true;
          else if ("id".equals(localName) && this.inUri) this.id = new StringBuilder();
        }
        @Override
        public void endElement(String uri, String localName, String qName) {
          if ("uri".equals(localName)) this.inUri = false;
          else if ("id".equals(localName) && this.id != null) {
            ids.add(this.id.toString().trim());
            this.id = null;
          }
        }
        @Override
        public void characters(char[] ch, int start, int length) {
          if (this.id != null) this.id.append(ch, start, length);
        }
      });
      this.uriIds = ids;
    }
    return response;
  }

  /**
   * @return the ids of the URIs created, when they were parsed; null otherwise
   */
  public @Nullable List<String> getUriIds() {
    return this.uriIds;
  }

  private static Map<String, String> disposition(String name) {
    return Collections.singletonMap("Content-Disposition", "form-data; name=\"" + name + "\"");
  }

  /** Sets the parameter, or removes it when the value is null. */
  private void parameter(String name, @Nullable Object value) {
    if (value == null) this.parameters.remove(name);
    else this.parameters.put(name, value.toString());
  }

  /** A file to upload with its details */
  private static final class FileToUpload {
    private final File file;
    private final String encoding;
    private final String filename;
    private final @Nullable String description;
    private final @Nullable String docid;
    private final @Nullable String labels;

    FileToUpload(File file, String encoding, String filename, @Nullable String description,
        @Nullable String docid, @Nullable String labels) {
      this.file = file;
      this.encoding = encoding;
      this.filename = filename;
      this.description = description;
      this.docid = docid;
      this.labels = labels;
    }
  }

}
