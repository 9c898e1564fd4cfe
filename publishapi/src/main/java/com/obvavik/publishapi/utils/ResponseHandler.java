package com.obvavik.publishapi.utils;

import com.obvavik.publishapi.ObvavikException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the error XML that the ObvaVik server sends with a failed request:
 * <pre>{@code <error><id/><message/><date/><stacktrace/></error>}</pre>
 */
public final class ResponseHandler extends DefaultHandler {

  private @Nullable String errorID = null;
  private @Nullable String message = null;
  private @Nullable String date = null;
  private @Nullable String stacktrace = null;

  /** The text of the current element */
  private final StringBuilder text = new StringBuilder();

  private ResponseHandler() {
  }

  /**
   * Reads the error details from the response.
   *
   * @param response The body of the response
   * @return the handler holding the details
   * @throws IOException if the response is not well-formed XML
   */
  public static ResponseHandler readResponse(String response) throws IOException {
    ResponseHandler handler = new ResponseHandler();
    try {
      XMLUtils.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (ObvavikException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
    return handler;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    this.text.setLength(0);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String value = this.text.toString().trim();
    if ("id".equals(localName)) this.errorID = value;
    else if ("message".equals(localName)) this.message = value;
    else if ("date".equals(localName)) this.date = value;
    else if ("stacktrace".equals(localName)) this.stacktrace = value;
    this.text.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    this.text.append(ch, start, length);
  }

  public @Nullable String getErrorID() { return this.errorID; }
  public @Nullable String getMessage() { return this.message; }
  public @Nullable String getDate() { return this.date; }
  public @Nullable String getStacktrace() { return this.stacktrace; }

}
