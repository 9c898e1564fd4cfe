package com.obvavik.publishapi.utils;

import com.obvavik.publishapi.DefaultThreadLogger;
import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.Request;

import java.io.StringReader;

import org.apache.tools.ant.util.ReaderInputStream;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Polls ObvaVik until a complete, cancelled or failed response is
 * detected. Logging is delegated to an implementation of ThreadLogger
 *
 * The thread poller remembers the thread ID of the last thread response.
 *
 */
public class ThreadPoller {

  /** The delay to wait between two checks for the progress (2 seconds) */
  private long pollingIntervalMs = 1000 * 2;

  /** The thread ID as returned from the start of the thread. */
  private @Nullable String threadid = null;

  /** The object to log all the information sent back by ObvaVik */
  private @Nullable ThreadLogger logger = null;

  /**
   * The configuration holding the Obvavik URL, the user name, password and so on
   */
  private final ExternalConfig config;
  
  /**
   * Build a ThreadPoller with the variables it needs for ObvaVik communication.
   * @param   config       The ExternalConfig for talking to ObvaVik
   */
  public ThreadPoller(ExternalConfig config) {
    this.config = config;
  }

  /**
   * @param milliseconds The number of milliseconds between two polls of the thread service
  */
  public void setPollingInterval(final long milliseconds) {
    // This value is not checked. A negative value makes Thread.sleep throw
    // IllegalArgumentException on the first poll.
    pollingIntervalMs = milliseconds;
  }

  /**
   * @param logger The logger to set. ThreadLoggers process thread service return values.
   */
  public void setLogger(final ThreadLogger logger) {
    this.logger = logger;
  }

  /* Returns the thread id, or null if none was received. */
  public @Nullable String getThreadID() {
    return threadid;
  }

  /**
   * The starting point of a Ant poller: take the started output and poll until a
   * termination message is detected.
   *
   * @param startResponse The response to an Ant task or servlet request which returns a job ID.
   */
  public String poll(String startResponse) throws ObvavikException {
    // Without a logger set, messages go to a DefaultThreadLogger, and the field keeps it for later
    // calls.
    if (logger == null)
      logger = new DefaultThreadLogger();

    if (startResponse == null) throw new ObvavikException("Cannot poll from empty response");
    final ThreadResponseHandler handler = new ThreadResponseHandler();

    // The thread id is taken from the start response only; later responses do not change it.
    // Without an id there is no polling: complete() is called and the start response is returned.
    XMLUtils.parse(new ReaderInputStream(new StringReader(startResponse)), handler);
    logger.addStatus(handler.threadstatus, handler.getThreadMessage());
    threadid = handler.threadid;
    logger.setThreadID(threadid);

    // Now poll until a finished response is found
    String resp = startResponse;
    // An ERROR status keeps polling; only CANCELLED, FAILED or COMPLETED stop. Each poll waits
    // first, so the earliest check comes one interval after the start.
    while (threadid != null && !handler.isThreadFinished()) {
      try {
        Thread.sleep(this.pollingIntervalMs);
      } catch (final InterruptedException ex) {
        throw new ObvavikException("Interrupted while waiting delay", ex);
      }
      final Request checkRequest = new Request("/service/threads/" + this.threadid + "/progress", this.config);

      checkRequest.send();
      // The latest response replaces the previous one, and that is what poll returns.
      resp = checkRequest.getResponseAsString();
      XMLUtils.parse(new ReaderInputStream(new StringReader(resp)), handler);
      logger.addStatus(handler.threadstatus, handler.getThreadMessage());
    }
    logger.complete();
    return resp;
  }

  /**
   * Handle the thread response. Remember the thread ID and when we're finished.
   */
  private static class ThreadResponseHandler extends DefaultHandler {

    /**
     * One handler is reused for every response. startDocument clears the status and message text,
     * but the thread id keeps its last value.
     */
    private @Nullable String threadid = null;
    private ThreadLogger.@Nullable Status threadstatus = null;
    private final StringBuilder xml = new StringBuilder();
    private boolean inMessage = false;

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {

      // Message content is rebuilt as escaped XML. The message element itself is left out:
      // inMessage is set after this check on open and cleared before the check on close.
      if (this.inMessage) {
        this.xml.append("<").append(qName);
        for (int i=0; i<attributes.getLength(); i++) {
          this.xml.append(" ").append(attributes.getQName(i)).append("='");
          this.xml.append(XMLUtils.escapeForAttribute(attributes.getValue(i))).append("'");
        }
        this.xml.append(">");
      }

      if ("thread".equals(qName)) {
        this.threadid = attributes.getValue("id");
        this.threadstatus = ThreadLogger.Status.fromString(attributes.getValue("status"));
      } else if ("message".equals(qName)) {
        this.inMessage = true;
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
      if ("message".equals(qName))
        this.inMessage = false;
      if (this.inMessage)
        this.xml.append("</").append(qName).append(">");
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
      if (this.inMessage)
        this.xml.append(XMLUtils.escape(new String(ch, start, length)));
    }

    @Override
    public void startDocument() {
      this.xml.setLength(0);
      this.threadstatus = null;
      this.inMessage = false;
    }

    boolean isThreadFinished() {
      return this.threadstatus == ThreadLogger.Status.CANCELLED
          || this.threadstatus == ThreadLogger.Status.FAILED
          || this.threadstatus == ThreadLogger.Status.COMPLETED;
    }

    public String getThreadMessage() {
      return this.xml.toString();
    }

  }
}
