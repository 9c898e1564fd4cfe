package com.obvavik.publishapi.publish;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.Request;
import com.obvavik.publishapi.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the Ant publish task.
 *
 */
public class Publish {

  /** The default delay to wait between two checks for the progress (5 seconds) */
  private static final int DEFAULT_POLLING_INTERVAL = 1000 * 5;

  /** The configuration holding the Obvavik URL, the user name, password and so on */
  private final ExternalConfig config;

  /** The group name. */
  private final String groupname;

  /** The project name. */
  private final String project;

  /** The type of publish action: "import" / "export" / "preview" / "publish" / "process" */
  private final String action;

  /** The document type if any. */
  private @Nullable String documenttype = null;

  /** The log level: debug / verbose / info / warn / error. */
  private String loglevel = "info";

  /**
   * The URI to publish, if any.
   */
  private @Nullable String uri = null;

  /** The delay when checking for progress */
  private int pollingInterval = DEFAULT_POLLING_INTERVAL;

  /**
   * The logger to log all the information sent back by ObvaVik.
   */
  private @Nullable PublishLogger logger = null;

  /**
   * List of other params to give.
   */
  private final Map<String, String> params = new HashMap<>();

  /**
   * Constructor.
   *
   * @param project The project name.
   */
  public Publish(final ExternalConfig config, final String group, final String project,
                 final String action) {
    // Only the five actions listed are accepted. Anything else, including null, fails here before
    // any request is built.
    this.config = config;
    this.groupname = group;
    this.project = project;
    if (!"import".equals(action) && !"export".equals(action) && !"preview".equals(action)
            && !"publish".equals(action) && !"process".equals(action))
      throw new IllegalArgumentException("Illegal type " + action);
    this.action = action;
  }

  /**
   * @param level The log level to set.
   */
  public void setLogLevel(final @Nullable String level) {
    // A null level resets to "info". Only the five named levels are accepted.
    if (level == null) {
      this.loglevel = "info";
    } else if ("debug".equals(level) || "verbose".equals(level) || "info".equals(level)
            || "warn".equals(level) || "error".equals(level)) {
      this.loglevel = level;
    } else
      throw new IllegalArgumentException("Illegal level " + level);
  }

  /**
   * @param uri The URI to set.
   */
  public void setURI(final @Nullable String uri) {
    this.uri = uri;
  }

  /**
   * @param name The name of the parameter to add.
   * @param value The value to set.
   */
  public void setParameter(final String name, final String value) {
    // A repeated name replaces the earlier value. Each entry is sent with a "ps-param-" prefix, so
    // name "foo" becomes "ps-param-foo".
    this.params.put(name, value);
  }

  /**
   * @param documenttype The documenttype to set.
   */
  public void setDocumentType(final @Nullable String documenttype) {
    this.documenttype = documenttype;
  }

  /**
   * @param pollingInterval The wait delay in ms
   */
  public void setPollingInterval(final int pollingInterval) {
    // Zero or negative values fall back to the 5000 ms default.
    if (pollingInterval <= 0) {
      this.pollingInterval = DEFAULT_POLLING_INTERVAL;
    } else {
      this.pollingInterval = pollingInterval;
    }
  }

  /**
   * @param logger The logger to set.
   */
  public void setLogger(final PublishLogger logger) {
    this.logger = logger;
  }

  /**
   * Starts the publish job for the given target and polls until it is completed.
   */
  public void publish(final String target) throws ObvavikException {
    // The username is the member in both service paths, so no request is sent without it.
    final String member = this.config.getUsername();
    if (member == null) throw new ObvavikException("No member in the config!");
    Request start = new Request(buildStartServicePath(member, this.groupname, this.uri), this.config);
    // Add the parameters
    start.addParameter("log-level", this.loglevel);
    start.addParameter("project", this.project);
    start.addParameter("type", this.action);
    start.addParameter("target", target);
    if (this.documenttype != null) {
      start.addParameter("documenttype", this.documenttype);
    }
    // The others
    for (final Map.Entry<String, String> param : this.params.entrySet()) {
      start.addParameter("ps-param-" + param.getKey(), param.getValue());
    }
    start.send();
    // Receives the answer from the server
    PublisherResponseHandler handler = parseResponse(start.getResponse());
    // The job is finished once its status is complete, cancel, error or fail. A response without a
    // status element counts as still running and is polled again.
    while (!isPublishCompleted(handler.status)) {
      // Without a job id there is no job to check, and polling would never end.
      if (handler.id == null) throw new ObvavikException("No publish job id in the response");
      try {
        // An interrupt is logged and ends the whole publish with an exception. No cancel request
        // is sent for the job.
        Thread.sleep(this.pollingInterval);
      } catch (final InterruptedException ex) {
        if (this.logger != null) this.logger.log("Failed to wait delay: " + ex.getMessage(), MessageType.ERROR);
        throw new ObvavikException("Failed to wait delay", ex);
      }
      // The job id is read from the previous response, so every check response must repeat it in
      // its publish element.
      final Request check = new Request(buildCheckServicePath(member), this.config);
      check.addParameter("jobid", handler.id);
      check.send();
      handler = parseResponse(check.getResponse());
    }
  }

  /**
   * Parses the response from the publication service.
   *
   * @param resp The response from the service(s)
   * @return The handler containing all the information from parsing the service responses.
   */
  private PublisherResponseHandler parseResponse(final byte[] resp) throws ObvavikException {
    final PublisherResponseHandler handler = new PublisherResponseHandler(this.logger);
    final List<String> errors = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();
    // Parse errors and warnings collected into these lists are logged only when a logger is set.
    // Otherwise they are dropped.
    XMLUtils.parse(new ByteArrayInputStream(resp), handler, errors, warnings);
    if (this.logger != null) {
      for (final String error : errors) {
        this.logger.log(error, MessageType.ERROR);
      }
      for (final String warning : warnings) {
        this.logger.log(warning, MessageType.WARN);
      }
    }
    return handler;
  }

  /**
   * Returns the service path for starting a publish job.
   *
   * @param member The member name
   * @param group  The group ID
   * @param uri    The publication URI
   * @return The corresponding service path.
   */
  private static String buildStartServicePath(final String member, final String group, final @Nullable String uri) {
    // URLEncoder turns a space into "+", which is meaningful only in query strings, so it is
    // replaced by "%20" for the path: "jo smith" gives "jo%20smith". With a URI the path is
    // /service/members/{member}/groups/{group}/uris/{uri}/publish/start.
    return "/service/members/"
            + URLEncoder.encode(member, StandardCharsets.UTF_8).replace("+", "%20")
            + "/groups/" + group + (uri != null ? "/uris/" + uri : "")
            + "/publish/start";
  }

  /**
   * Returns the service path for checking a publish job.
   *
   * @param member The member name
   * @return The corresponding service path.
   */
  private static String buildCheckServicePath(final String member) {
    return "/service/members/"
            + URLEncoder.encode(member, StandardCharsets.UTF_8).replace("+", "%20")
            + "/publish/check";
  }

  /**
   * @param status The publish status
   * @return <i>true</i> if the publication is completed with or without errors; <i>false</i> otherwise, if it is still running.
   */
  private static boolean isPublishCompleted(final @Nullable String status) {
    return "complete".equals(status) || "cancel".equals(status) || "error".equals(status) || "fail".equals(status);
  }

  /**
   * To parse the publish responses from ObvaVik
   */
  private static class PublisherResponseHandler extends DefaultHandler {
    /**
     * Collects one response: the job id from publish, the text of status, and each unlogged
     * message, which is sent to the logger when it closes.
     */
    private final @Nullable PublishLogger logger;
    private @Nullable String id = null;
    private @Nullable String status = null;
    private @Nullable XMLStringWriter messageContent = null;
    private @Nullable MessageType messageType = null;
    private @Nullable StringBuilder ch = null;

    public PublisherResponseHandler(final @Nullable PublishLogger logger) {
      this.logger = logger;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
      // While a message is open, every nested element and its attributes are copied into the
      // message rather than interpreted. A status element inside a message is therefore not read
      // as the job status.
      if (this.messageContent != null) {
        // message content
        this.messageContent.openElement(uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          this.messageContent.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
        }
      } else {
        if ("publish".equals(qName)) {
          this.id = atts.getValue("id");
        } else if ("status".equals(qName)) {
          this.ch = new StringBuilder();
        } else if ("message".equals(qName)) {
          // Messages marked logged="true" are skipped. Messages are captured only when a logger
          // exists and the type is known to MessageType.fromString.
          if (!"true".equals(atts.getValue("logged"))) {
            if (this.logger != null) {
              this.messageType = MessageType.fromString(atts.getValue("type"));
              if (this.messageType != null) {
                this.messageContent = new XMLStringWriter(XML.NamespaceAware.Yes);
              }
            }
          }
        }
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
      // Inside a captured message, each closing tag except the message's own closes the copied
      // element. The message's own end logs the trimmed text unless it is empty.
      if (!"message".equals(qName) && this.messageContent != null) {
        this.messageContent.closeElement();
      } else if ("message".equals(qName) && this.messageContent != null && this.messageType != null) {
        final String msg = this.messageContent.toString().trim();
        if (!msg.isEmpty() && this.logger != null) this.logger.log(msg, this.messageType);
        this.messageContent = null;
        this.messageType = null;
      } else if ("status".equals(qName) && this.ch != null) {
        this.status = this.ch.toString();
        this.ch = null;
      }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
      // Status text takes precedence while a status element is open. It can arrive in several
      // chunks, hence the builder.
      if (this.ch != null) {
        this.ch.append(ch, start, length);
      } else if (this.messageContent != null) {
        this.messageContent.writeText(ch, start, length);
      }
    }

  }

}
