/*
 * Starts a server-side job (import, export, preview, publish or process) with a start request
 * built from the config and setters. It then polls a check endpoint with the returned job id until
 * the status is terminal. Each XML response is parsed by a fresh SAX handler that pulls out the
 * job id and status and sends messages not yet logged to the optional PublishLogger. Setters only
 * take effect if called before publish, which reads them when it builds the start request.
 */
package com.obvavik.publishapi.publish;

import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.Request;
import com.obvavik.publishapi.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Publish {

  private final ExternalConfig  _config;
  private final String _groupname;
  private final String _project;
  private final String _action;
  private String _documenttype = null;
  private String _loglevel = "info";
  private String _uri = null;
  /**
   * In milliseconds, since it goes straight to Thread.sleep; 5000 means a check every five
   * seconds.
   */
  private int pollingInterval = 5000;

  private PublishLogger logger = null;

  /**
   * Sent as "ps-param-" plus the name; setting the same name again replaces the earlier value.
   */
  private Map<String, String> params = new HashMap<String, String>();

  public Publish(ExternalConfig config, String group, String project, String action) {
    this._config = config;
    this._groupname = group;
    this._project = project;
    // An action outside these five fails at construction, before any request is made.
    if (!"import".equals(action) && !"export".equals(action) && !"preview".equals(action) && !"publish".equals(action) && !"process".equals(action))
      throw new IllegalArgumentException("Illegal type "+action);
    this._action = action;
  }

  public void setLogLevel(String level) {
    // Null resets the level to the default "info" rather than being rejected.
    if (level == null)
      this._loglevel = "info";
    else if (!"debug".equals(level) && !"verbose".equals(level) && !"info".equals(level) && !"warn".equals(level) && !"error".equals(level)) {
      throw new IllegalArgumentException("Illegal level "+level);
    } else
      this._loglevel = level;
  }

  public void setURI(String uri) {
    this._uri = uri;
  }

  public void setParameter(String name, String value) {
    this.params.put(name, value);
  }

  public void setDocumentType(String documenttype) {
    this._documenttype = documenttype;
  }

  public void setPollingInterval(int pollingInterval) {
    // Zero or negative falls back to 5000 ms, which keeps the loop from polling without a pause.
    if (pollingInterval <= 0)
      this.pollingInterval = 5000;
    else
      this.pollingInterval = pollingInterval;
  }

  /**
   * Set the application logger.
   * If the logger is set, the publish task will call the {@link PublishLogger#log(String, MessageType)} method for every message.
   *
   * @param logger Invoked for every logging message.
   */
  public void setLogger(PublishLogger logger) {
    this.logger = logger;
  }

  public void publish(String target) throws ObvavikException {
    String member = this._config.getUsername();
    // The member is needed for both the start and check paths.
    if (member == null) throw new ObvavikException("No member in the config!");
    Request start = new Request(buildStartServicePath(member, this._groupname, this._uri), this._config);
    start.addParameter("log-level", this._loglevel);
    start.addParameter("project", this._project);
    start.addParameter("type", this._action);
    start.addParameter("target", target);
    if (this._documenttype != null)
      start.addParameter("documenttype", this._documenttype);
    // For example, setParameter("a", "b") is sent as ps-param-a=b.
    for (Map.Entry<String, String> param : this.params.entrySet())
      start.addParameter("ps-param-"+param.getKey(), param.getValue());
    start.send();
    PublisherResponseHandler handler = parseResponse(start.getResponse());
    // The loop ends only on complete, cancel, error or fail. Any other status, including null when
    // no status element was parsed, keeps polling with no limit while the response gives a job id.
    while (!isPublishCompleted(handler.status)) {
      // Without a job id there is no job to check, and polling would never end.
      if (handler.id == null) throw new ObvavikException("No publish job id in the response");
      try {
        // Wait before checking if publish is completed
        Thread.sleep(this.pollingInterval);
      } catch (InterruptedException ex) {
        // The wait failure is reported to the application logger before the exception ends the
        // publish call.
        if (this.logger != null)
          this.logger.log("Failed to wait delay: "+ex.getMessage(), MessageType.ERROR);
        throw new ObvavikException("Failed to wait delay", ex);
      }
      // A new Request is built for each check, so no state carries over from the previous call.
      Request check = new Request(buildCheckServicePath(member), this._config);
      // The job id comes from the most recent parsed response.
      check.addParameter("jobid", handler.id);
      check.send();
      handler = parseResponse(check.getResponse());
    }
  }

  private PublisherResponseHandler parseResponse(byte[] resp) throws ObvavikException {
    // A new handler for each response means id and status reflect only that response; a check
    // reply without a publish element leaves id null and ends the loop with an exception.
    PublisherResponseHandler handler = new PublisherResponseHandler(this.logger);
    List<String> errors = new ArrayList<String>();
    List<String> warnings = new ArrayList<String>();
    XMLUtils.parse(new ByteArrayInputStream(resp), handler, errors, warnings);
    // Report parsing errors and warnings
    if (this.logger != null) {
      for (String error : errors) {
        this.logger.log(error, MessageType.ERROR);
      }
      for (String warning : warnings) {
        this.logger.log(warning, MessageType.WARN);
      }
    }
    return handler;
  }

  private static String buildStartServicePath(String member, String group, String uri) throws ObvavikException {
    try {
      // URLEncoder uses form encoding, which turns spaces into "+", so "+" is replaced to give a
      // path-safe "%20": "jo smith" becomes "jo%20smith". The group and uri are inserted as given.
      return "/service/members/"+URLEncoder.encode(member, "UTF-8").replace("+", "%20")+"/groups/"+group+(uri != null ? "/uris/"+uri : "")+"/publish/start";
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is a charset every Java platform must support, so this branch is not expected to
      // run.
      throw new ObvavikException(ex.getMessage());
    }
  }

  private static String buildCheckServicePath(String member) throws ObvavikException {
    try {
      return "/service/members/"+URLEncoder.encode(member, "UTF-8").replace("+", "%20")+"/publish/check";
    } catch (UnsupportedEncodingException ex) {
      throw new ObvavikException(ex.getMessage());
    }
  }

  private static boolean isPublishCompleted(String status) {
    // These strings match the toString values of COMPLETE, CANCEL, ERROR and FAIL in MessageType.
    return "complete".equals(status) || "cancel".equals(status) || "error".equals(status) || "fail".equals(status);
  }

  /**
   * SAX callbacks share state through these fields: ch is non-null only inside a status element,
   * and messageContent is non-null only inside a message that is being captured.
   */
  private static class PublisherResponseHandler extends DefaultHandler {
    private final PublishLogger logger;
    private String id = null;
    private String status = null;
    private XMLStringWriter messageContent = null;
    private MessageType messageType = null;
    private StringBuilder ch = null;
    public PublisherResponseHandler(PublishLogger l) {
      this.logger = l;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Inside a captured message every nested element is copied as markup, even one named publish
      // or status, so it is never read as job data.
      if (this.messageContent != null) {
        this.messageContent.openElement(uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++)
          this.messageContent.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      } else if ("publish".equals(qName)) {
        // If the publish element has no id attribute, id stays null.
        this.id = atts.getValue("id");
      } else if ("status".equals(qName)) {
        this.ch = new StringBuilder();
      } else if ("message".equals(qName)) {
        // Messages with logged="true" are skipped, and when there is no logger nothing is
        // captured.
        if (!"true".equals(atts.getValue("logged")) && this.logger != null) {
          this.messageType = MessageType.fromString(atts.getValue("type"));
          // An unknown type attribute gives a null type, so that message's text is dropped.
          if (this.messageType != null)
            this.messageContent = new XMLStringWriter(XML.NamespaceAware.Yes);
        }
      }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Closes a nested element that was copied into the message markup.
      if (!"message".equals(qName) && this.messageContent != null)
        this.messageContent.closeElement();
      else if ("message".equals(qName) && this.messageContent != null && this.messageType != null) {
        // Whitespace is trimmed, and a message that is empty after trimming is not logged.
        String msg = this.messageContent.toString().trim();
        if (!msg.isEmpty())
          this.logger.log(msg, this.messageType);
        this.messageContent = null;
        this.messageType = null;
      } else if ("status".equals(qName) && this.ch != null) {
        // The status is the element's text exactly as received; surrounding whitespace would stop
        // isPublishCompleted from matching.
        this.status = this.ch.toString();
        this.ch = null;
      }
    }
    @Override
    public void characters(char str[], int start, int length) throws SAXException {
      // SAX may deliver text in several chunks, so it is appended rather than assigned.
      if (this.ch != null)
        this.ch.append(str, start, length);
      else if (this.messageContent != null)
        this.messageContent.writeText(str, start, length);
    }
  }
}
