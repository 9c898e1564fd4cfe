package com.obvavik.publishapi;

import com.obvavik.publishapi.utils.ThreadLogger;
import com.obvavik.publishapi.utils.ThreadPoller;
import com.obvavik.publishapi.utils.ThreadResponseHandler;
import com.obvavik.publishapi.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Exports files from the ObvaVik server: starts the export service, polls its thread, then takes
 * the zip it made from the loading zone and extracts it into the destination.
 */
public class Export {

  /** The options, sent as parameters of the export service */
  private final Map<String, String> parameters = new LinkedHashMap<>();

  private Logger logger = NOPLogger.NOP_LOGGER;
  private @Nullable String destination = null;
  private @Nullable String group = null;
  private boolean failOnError = true;

  /** @param logger Receives the messages of the export thread */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /** @param uri The URI ID of the file to export */
  public void setSource(@Nullable String uri) {
    parameter("uri", uri);
  }

  /** @param uris The comma-separated URI IDs of the files to export */
  public void setSourceURIs(@Nullable String uris) {
    parameter("uris", uris);
  }

  /** @param context The URI ID of the context folder */
  public void setContext(@Nullable String context) {
    parameter("context", context);
  }

  /** @param destination The folder to extract the files into, null for the working folder */
  public void setDestination(@Nullable String destination) {
    this.destination = destination;
  }

  public void setIncludesExcludes(@Nullable String includes, @Nullable String excludes) {
    parameter("includes", includes);
    parameter("excludes", excludes);
  }

  public void setMetadataOnly(boolean metadataOnly, boolean binaryMetadataOnly) {
    parameter("metadata-only", metadataOnly);
    parameter("binary-metadata-only", binaryMetadataOnly);
  }

  public void setAllUrls(boolean allUrls) {
    parameter("allurls", allUrls);
  }

  public void setInterpublicationXrefs(boolean resolve) {
    parameter("interpublication-xrefs", resolve);
  }

  public void setIndependent(boolean independent) {
    parameter("independent", independent);
  }

  public void setLoadDetails(boolean images, boolean alternates) {
    parameter("load-images", images);
    parameter("load-alternates", alternates);
  }

  /** @param fail Whether a failed export throws; otherwise it is logged as a warning */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  public void setCompare(@Nullable String version) {
    parameter("compare", version);
  }

  /** @param group The group of the context folder */
  public void setGroup(@Nullable String group) {
    this.group = group;
    parameter("group", group);
  }

  public void setRelease(@Nullable String version) {
    parameter("release", version);
  }

  public void setPublication(@Nullable String id, boolean process, int position) {
    parameter("publicationid", id);
    parameter("process-publication", process);
    parameter("position", position);
  }

  public void setFiltering(@Nullable String with, @Nullable String without, @Nullable String since,
      @Nullable String ranges, boolean indexComplete) {
    parameter("with", with);
    parameter("without", without);
    parameter("since", since);
    parameter("ranges", ranges);
    parameter("index-complete", indexComplete);
  }

  public void setXRefDepths(int forward, int reverse) {
    parameter("forward-depth", forward);
    parameter("reverse-depth", reverse);
  }

  public void setXRefTypes(@Nullable String types) {
    parameter("xref-types", types);
  }

  /**
   * Runs the export and extracts the files into the destination.
   *
   * @param config The configuration of the server, whose username is the member
   * @throws ObvavikException if the export failed (and fails on error), or could not be fetched
   */
  public void export(ExternalConfig config) throws ObvavikException {
    Request start = new Request("/service/members/" + Download.URLEncode(config.getUsername()) + "/export", config);
    this.parameters.forEach(start::addParameter);
    start.send();
    ThreadPoller poller = new ThreadPoller(config);
    poller.setLogger(new ExportLogger());
    String response = poller.poll(start.getResponseAsString());

    ThreadResponseHandler handler = new ThreadResponseHandler(true);
    XMLUtils.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), handler);
    ThreadLogger.Status status = handler.getThreadStatus();
    if (status == ThreadLogger.Status.FAILED || status == ThreadLogger.Status.CANCELLED) {
      String message = "Export " + status.name().toLowerCase() + ": " + handler.getThreadMessage();
      if (this.failOnError) throw new ObvavikException(message);
      this.logger.warn(message);
      return;
    }
    String zip = handler.getZipFileName();
    String zipGroup = handler.getGroupID() != null ? handler.getGroupID() : this.group;
    File dest = new File(this.destination != null ? this.destination : "").getAbsoluteFile();
    try {
      File local = File.createTempFile("export", ".zip");
      try {
        new LoadingZoneGet(zip, zipGroup, config).saveAs(local);
        extract(local, dest);
      } finally {
        Files.deleteIfExists(local.toPath());
      }
    } catch (IOException ex) {
      throw new ObvavikException("Failed to extract " + zip + ": " + ex.getMessage(), ex);
    }
    new LoadingZoneDelete(zip, zipGroup, null, config).delete();
    this.logger.info("Exported {} into {}", zip, dest);
  }

  /** Extracts the zip into the folder. */
  private static void extract(File zip, File folder) throws IOException {
    Path root = folder.toPath().normalize();
    try (InputStream in = Files.newInputStream(zip.toPath()); ZipInputStream entries = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
        Path target = root.resolve(entry.getName()).normalize();
        if (!target.startsWith(root)) throw new IOException("Entry outside the destination: " + entry.getName());
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(entries, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Sets the parameter, or removes it when the value is null. */
  private void parameter(String name, @Nullable Object value) {
    if (value == null) this.parameters.remove(name);
    else this.parameters.put(name, value.toString());
  }

  /**
   * Writes the messages of the export thread to the logger.
   */
  private final class ExportLogger extends DefaultThreadLogger {

    @Override
    public void addStatus(@Nullable Status status, String message) {
      if (message.isEmpty()) return;
      if (status == Status.ERROR || status == Status.FAILED) logger.error(message);
      else if (status == Status.WARNING || status == Status.CANCELLED) logger.warn(message);
      else logger.info(message);
    }
  }

}
