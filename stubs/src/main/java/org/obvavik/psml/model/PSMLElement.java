package org.obvavik.psml.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the maker's PSML library: a PSML element with its attributes and child nodes. A
 * child node is either a {@link PSMLElement} or a {@link String} of text.
 */
public final class PSMLElement {

  /**
   * The element names that the Markdown mapping uses; other elements keep their name as a string.
   */
  public enum Name {
    DOCUMENT, SECTION, FRAGMENT, HEADING, PARA, LIST, NLIST, ITEM, PREFORMAT, BOLD, ITALIC, MONOSPACE,
    LINK, IMAGE;

    /**
     * @return the element name in PSML
     */
    public String element() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<>();
  private final List<Object> nodes = new ArrayList<>();

  /**
   * @param name a known element name
   */
  public PSMLElement(Name name) {
    this(name.element());
  }

  /**
   * @param name any element name
   */
  public PSMLElement(String name) {
    this.name = name;
  }

  /**
   * @return the element name
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the attribute name
   * @param value the attribute value
   */
  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }

  /**
   * @param name the attribute name
   * @return its value, null when not set
   */
  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * @param node a child element to append
   */
  public void addNode(PSMLElement node) {
    this.nodes.add(node);
  }

  /**
   * @param nodes child elements to append
   */
  public void addNodes(List<PSMLElement> nodes) {
    this.nodes.addAll(nodes);
  }

  /**
   * @param text text to append; it joins text just before it
   */
  public void addText(String text) {
    int last = this.nodes.size() - 1;
    if (last >= 0 && this.nodes.get(last) instanceof String previous) {
      this.nodes.set(last, previous + text);
    } else {
      this.nodes.add(text);
    }
  }

  /**
   * @return the child nodes: {@link PSMLElement}s and {@link String}s
   */
  public List<Object> getNodes() {
    return Collections.unmodifiableList(this.nodes);
  }

  /**
   * @return the text of this element and its descendants
   */
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (Object node : this.nodes) {
      text.append(node instanceof PSMLElement e ? e.getText() : (String) node);
    }
    return text.toString();
  }

  /**
   * @return this element as XML
   */
  @Override
  public String toString() {
    StringBuilder xml = new StringBuilder("<").append(this.name);
    this.attributes.forEach((n, v) -> xml.append(' ').append(n).append("=\"").append(escape(v).replace("\"", "&quot;")).append('"'));
    if (this.nodes.isEmpty()) return xml.append("/>").toString();
    xml.append('>');
    for (Object node : this.nodes) {
      xml.append(node instanceof PSMLElement ? node.toString() : escape((String) node));
    }
    return xml.append("</").append(this.name).append('>').toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
