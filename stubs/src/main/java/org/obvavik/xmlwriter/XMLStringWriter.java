package org.obvavik.xmlwriter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the maker's XML writer library: writes XML into a string. A start tag is completed
 * lazily when text or a child follows, so an element closed without content is written empty.
 * Attribute values are escaped; attribute namespaces are not written.
 */
public final class XMLStringWriter {

  private final boolean namespaceAware;
  private final StringBuilder xml = new StringBuilder();
  /** Open elements: name and namespace URI. */
  private final Deque<String[]> open = new ArrayDeque<>();
  private boolean startTagOpen = false;

  /**
   * @param namespaceAware whether namespace URIs are declared
   */
  public XMLStringWriter(XML.NamespaceAware namespaceAware) {
    this.namespaceAware = namespaceAware == XML.NamespaceAware.Yes;
  }

  /**
   * Opens an element.
   *
   * @param uri the namespace URI (null or empty: none)
   * @param name the local name
   * @param hasChildren a hint of the real writer; here content decides how the element is closed
   */
  public void openElement(String uri, String name, boolean hasChildren) {
    completeStartTag();
    String ns = uri == null ? "" : uri;
    String parentNs = this.open.isEmpty() ? "" : this.open.peek()[1];
    this.xml.append('<').append(name);
    if (this.namespaceAware && !ns.equals(parentNs)) {
      this.xml.append(" xmlns=\"").append(escape(ns)).append('"');
    }
    this.open.push(new String[] {name, this.namespaceAware ? ns : ""});
    this.startTagOpen = true;
  }

  /**
   * Adds an attribute to the element just opened.
   *
   * @param uri the namespace URI (not written)
   * @param name the attribute name
   * @param value the value, escaped here
   */
  public void attribute(String uri, String name, String value) {
    if (!this.startTagOpen) throw new IllegalStateException("No start tag open for attribute " + name);
    this.xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
  }

  /**
   * Closes the last element opened.
   */
  public void closeElement() {
    String[] element = this.open.pop();
    if (this.startTagOpen) {
      this.xml.append("/>");
      this.startTagOpen = false;
    } else {
      this.xml.append("</").append(element[0]).append('>');
    }
  }

  /**
   * Writes text, escaped.
   *
   * @param buf the characters
   * @param off the first one to write
   * @param len how many to write
   */
  public void writeText(char[] buf, int off, int len) {
    completeStartTag();
    this.xml.append(escape(new String(buf, off, len)));
  }

  /**
   * @return the XML written so far
   */
  @Override
  public String toString() {
    return this.startTagOpen ? this.xml + ">" : this.xml.toString();
  }

  private void completeStartTag() {
    if (this.startTagOpen) {
      this.xml.append('>');
      this.startTagOpen = false;
    }
  }

  private static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
