/*
 * SAX handler that reads a thread start or poll response: it takes the thread id, group id and
 * status from a thread element, gathers the text of zip elements, and rebuilds element markup as
 * escaped XML text. With logs set to true only the content inside message elements is rebuilt;
 * otherwise the whole document is. startDocument clears only the rebuilt text and the status, so
 * one handler can parse several responses while the ids and zip text carry over. isThreadFinished
 * is true once the status is cancelled, failed or completed.
 */
package com.obvavik.publishapi.utils;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses response to thread start or poll
 *
 */
public final class ThreadResponseHandler extends DefaultHandler {

  private @Nullable String threadid = null;
  private @Nullable String groupid = null;
  private ThreadLogger.@Nullable Status threadstatus = null;
  private final StringBuilder zip = new StringBuilder();
  private final StringBuilder xml = new StringBuilder();
  private boolean inMessage = false;
  private boolean inZip = false;
  private final boolean logsRequest;

  public ThreadResponseHandler(final boolean logs) {
    this.logsRequest = logs;
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName,
      final Attributes attributes) throws SAXException {
    // The message start tag arrives while inMessage is still false, so in logs mode the message
    // element's own tags are left out and only its children are copied.
    if (this.inMessage || !this.logsRequest) {
      this.xml.append("<").append(qName);
      for (int i=0; i<attributes.getLength(); i++) {
        this.xml.append(" ").append(attributes.getQName(i)).append("='");
        this.xml.append(XMLUtils.escapeForAttribute(attributes.getValue(i))).append("'");
      }
      this.xml.append(">");
    }

    if ("thread".equals(qName)) {
      this.threadid = attributes.getValue("id");
      this.groupid = attributes.getValue("groupid");
      // An unknown status string becomes INFO, and a missing status attribute becomes null, which
      // isThreadFinished treats as still running.
      this.threadstatus = ThreadLogger.Status.fromString(attributes.getValue("status"));
    } else if ("zip".equals(qName)) {
      this.inZip = true;
    } else if ("message".equals(qName)) {
      this.inMessage = true;
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    // The flag is cleared before the append below, so the closing message tag is skipped, just
    // like the opening one.
    if ("message".equals(qName))
      this.inMessage = false;
    else if ("zip".equals(qName))
      this.inZip = false;
    if (this.inMessage || !this.logsRequest)
      this.xml.append("</").append(qName).append(">");
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    if (this.inMessage || !this.logsRequest)
      this.xml.append(XMLUtils.escape(new String(ch, start, length)));
    // Zip text is appended raw rather than escaped, and the buffer is never reset.
    if (this.inZip)
      this.zip.append(ch, start, length);
  }

  @Override
  public void startDocument() {
    this.xml.setLength(0);
    this.threadstatus = null;
  }

  boolean isThreadFinished() {
    return this.threadstatus == ThreadLogger.Status.CANCELLED
        || this.threadstatus == ThreadLogger.Status.FAILED
        || this.threadstatus == ThreadLogger.Status.COMPLETED;
  }

  public @Nullable String getThreadID() {
    return this.threadid;
  }

  public @Nullable String getGroupID() {
    return this.groupid;
  }

  public ThreadLogger.@Nullable Status getThreadStatus() {
    return this.threadstatus;
  }

  public String getThreadMessage() {
    return this.xml.toString();
  }

  public String getZipFileName() {
    return this.zip.toString();
  }
}
