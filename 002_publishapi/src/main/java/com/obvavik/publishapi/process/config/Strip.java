/*
 * Turns comma-separated option strings into flags on a psml Strip configuration, which callers
 * then read with getConfig. Every setter except setManifest can only switch flags on, so repeated
 * calls add up. Tokens must match exactly, so "docid, notfound" (with a space) or "DocID" is
 * rejected with IllegalArgumentException.
 */
package com.obvavik.publishapi.process.config;

/**
 * Stores the configuration for the strip transformation.
 *
 */
public final class Strip {

  /**
   * Created once and returned by reference from getConfig, so setter calls made after getConfig
   * still change the returned object.
   */
  private org.obvavik.psml.process.config.Strip config = new org.obvavik.psml.process.config.Strip();

  /**
   * Configure xref stripping.
   *
   * @param xrefs list of xrefs to remove separated by comma. Supported xrefs
   * are: all, docid, uriid, notfound, unresolved and reversexrefs
   */
  public void setXRefs(String xrefs) {
    // A null value leaves every xref flag as it was.
    if (xrefs == null) return;
    // split drops trailing empty tokens, so "docid," sets only the docid flag, but an empty string
    // yields one empty token and throws.
    for (String s : xrefs.split(",")) {
      if ("all".equals(s)) {
        this.config.setStripAllXRefs(true);
      } else if ("docid".equals(s)) {
        this.config.setStripXRefsDocID(true);
      } else if ("uriid".equals(s)) {
        this.config.setStripXRefsURIID(true);
      } else if ("notfound".equals(s)) {
        this.config.setStripNotFoundXRefs(true);
      } else if ("unresolved".equals(s)) {
        this.config.setStripUnresolvedXRefs(true);
      } else if ("reversexrefs".equals(s)) {
        this.config.setStripReverseXRefs(true);
      } else {
        // Tokens before the bad one stay applied: "all,bad" sets stripAllXRefs and then throws.
        throw new IllegalArgumentException("Invalid xrefs value: " + s + " the only values supported are all, docid, uriid, notfound, unresolved and reversexrefs.");
      }
    }
  }

  /**
   * Takes a single value with no splitting, so "uriid,uriid" is rejected.
   */
  public void setImages(String images) {
    if (images == null) return;
    if ("uriid".equals(images)) {
      this.config.setStripImagesURIID(true);
    } else
      throw new IllegalArgumentException("Invalid images value: " + images + " the only value supported is: uriid.");
  }

  /**
   * There is no null check here, unlike setXRefs and setImages, so null fails inside split.
   */
  public void setFragmentInfo(String finfo) {
    String[] fi = finfo.split(",");
    for (String s:fi) {
      if ("all".equals(s)) {
        this.config.setStripFragmentInfo(true);
      } else if ("labels".equals(s)) {
        this.config.setStripFragmentInfoLabels(true);
      } else {
        throw new IllegalArgumentException("Invalid fragmentinfo value: " + s + " the only value supported are all and labels.");
      }
    }
  }

  public void setDocumentInfo(String dinfo) {
    String[] di = dinfo.split(",");
    for (String s:di) {
      if ("all".equals(s)) {
        this.config.setStripDocumentInfo(true);
      } else  if ("labels".equals(s)) {
        this.config.setStripDocumentInfoLabels(true);
      } else  if ("docid".equals(s)) {
        this.config.setStripDocumentInfoDocID(true);
      } else if ("title".equals(s)) {
        this.config.setStripDocumentInfoTitle(true);
      } else if ("description".equals(s)) {
        this.config.setStripDocumentInfoDescription(true);
      } else if ("publication".equals(s)) {
        this.config.setStripDocumentInfoPublication(true);
      } else if ("versions".equals(s)) {
        this.config.setStripDocumentInfoVersions(true);
      } else {
        throw new IllegalArgumentException("Invalid documentinfo value: " + s + " the only value supported are all, docid, title, description, labels, publication and versions.");
      }
    }
  }

  /**
   * Passes the value straight through, so false can clear a flag that true set earlier.
   */
  public void setManifest(boolean deleteManifest) {
    this.config.setManifest(deleteManifest);
  }

  public org.obvavik.psml.process.config.Strip getConfig() {
    return this.config;
  }
}
