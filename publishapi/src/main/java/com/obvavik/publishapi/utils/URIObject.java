package com.obvavik.publishapi.utils;

import org.jspecify.annotations.Nullable;

/**
 * A URI of the ObvaVik server: a folder, a document or a file, as listed in its responses.
 */
public class URIObject {

  private @Nullable String id = null;
  private @Nullable String path = null;
  private @Nullable String decodedpath = null;
  private @Nullable String relativepath = null;
  private @Nullable String type = null;
  private @Nullable String labels = null;
  private @Nullable String docid = null;
  private @Nullable String title = null;
  private @Nullable String behavior = null;

  /** The xref elements of this URI, as XML */
  private final StringBuilder xrefs = new StringBuilder();

  /** The reversexref elements of this URI, as XML */
  private final StringBuilder reverseXRefs = new StringBuilder();

  public @Nullable String getId() { return this.id; }
  public void setId(String id) { this.id = id; }

  /** @return the URL-encoded path */
  public @Nullable String getPath() { return this.path; }
  public void setPath(String path) { this.path = path; }

  public @Nullable String getDecodedPath() { return this.decodedpath; }
  public void setDecodedpath(String decodedpath) { this.decodedpath = decodedpath; }

  /** @return the path relative to the folder it was listed from */
  public @Nullable String getRelativepath() { return this.relativepath; }
  public void setRelativepath(String relativepath) { this.relativepath = relativepath; }

  public @Nullable String getType() { return this.type; }
  public void setType(String type) { this.type = type; }

  public @Nullable String getLabels() { return this.labels; }
  public void setLabels(String labels) { this.labels = labels; }

  public @Nullable String getDocid() { return this.docid; }
  public void setDocid(String docid) { this.docid = docid; }

  public @Nullable String getTitle() { return this.title; }
  public void setTitle(String title) { this.title = title; }

  public @Nullable String getBehavior() { return this.behavior; }
  public void setBehavior(String behavior) { this.behavior = behavior; }

  /** @param xml an xref element */
  public void appendXRef(String xml) { this.xrefs.append(xml); }

  /** @param xml a reversexref element */
  public void appendReverseXRef(String xml) { this.reverseXRefs.append(xml); }

  /**
   * @return <code>true</code> if the type of this URI is <i>folder</i>
   */
  public boolean isFolder() {
    return "folder".equals(this.type);
  }

  /**
   * @return the extension of the decoded path in lower case, e.g. "psml", or null without one
   */
  public @Nullable String getFormat() {
    if (this.decodedpath == null) return null;
    String name = this.decodedpath.substring(this.decodedpath.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot == -1 ? null : name.substring(dot + 1).toLowerCase();
  }

  /**
   * @return this URI as a <code>uri</code> element: the fields that are set as attributes, then
   * its xref and reversexref elements
   */
  public String toXML() {
    StringBuilder xml = new StringBuilder("<uri");
    attribute(xml, "id", this.id);
    attribute(xml, "path", this.path);
    attribute(xml, "decodedpath", this.decodedpath);
    attribute(xml, "relativepath", this.relativepath);
    attribute(xml, "type", this.type);
    attribute(xml, "labels", this.labels);
    attribute(xml, "docid", this.docid);
    attribute(xml, "title", this.title);
    attribute(xml, "behavior", this.behavior);
    return xml.append('>').append(this.xrefs).append(this.reverseXRefs).append("</uri>").toString();
  }

  private static void attribute(StringBuilder xml, String name, @Nullable String value) {
    if (value != null) xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeForAttribute(value)).append('"');
  }

}
