/*
 * Ant task that runs an Export after checking that exactly one source form is given: src, or
 * srcuris with context, or context with group. String setters turn empty values into null, so an
 * empty attribute counts as unset in these checks. Every attribute and the optional nested filter
 * and xrefs elements are copied into the Export, which then runs with a configuration built from
 * the project. Any failure, including Errors, is rethrown as a BuildException.
 */
package com.obvavik.publishapi.ant.export;

import com.obvavik.publishapi.Export;
import com.obvavik.publishapi.ant.AntLogger;
import com.obvavik.publishapi.utils.ANTUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public final class ExportTask extends Task {

  private String src = null;

  private String group = null;

  private String dest = null;

  private String srcuris= null;

  private String context = null;

  private String includes = null;

  private String excludes = null;

  private String config = "default";

  private boolean failOnError = true;

  private boolean metadataOnly = false;

  private boolean binaryMetadataOnly = false;

  private boolean allUrls = false;

  private boolean interpublicationXrefs = false;

  private boolean loadImages = true;

  private boolean loadAlternates = true;

  private String compareVersion = null;

  private String versionName = null;

  private String publicationid = null;

  /**
   * Passed to Export.setPublication together with publicationid and processPublication; defaults
   * to 1.
   */
  private int position = 1;

  private boolean processPublication = false;

  private Filter filter = null;

  /**
   * Holds the xrefdepth attribute; a positive value overrides the depths from a nested xrefs
   * element.
   */
  private int forward = 0;

  private XRefs xrefs = null;

  public void setCompareTo(String compare) {
    this.compareVersion = compare;
  }

  public void setVersion(String release) {
    this.versionName = release == null || release.isEmpty() ? null : release;
  }

  public void setPublicationID(String id) {
    this.publicationid = id == null || id.isEmpty() ? null : id;
  }

  public void setPosition(int pos) {
    this.position = pos;
  }

  public void setProcessPublication(boolean process) {
    this.processPublication = process;
  }

  public void setLoadImages(boolean load) {
    this.loadImages = load;
  }

  public void setAllurls(boolean allurls) {
    this.allUrls = allurls;
  }

  public void setInterpublicationXrefs(boolean resolve) {
    this.interpublicationXrefs = resolve;
  }

  public void setLoadAlternates(boolean load) {
    this.loadAlternates = load;
  }

  public void setXRefDepth(int depth) {
    this.forward = depth;
  }

  public XRefs createXRefs() {
    this.xrefs = new XRefs();
    return this.xrefs;
  }

  public Filter createFilter() {
    this.filter = new Filter();
    return this.filter;
  }

  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  public void setConfig(String cfg) {
    // An empty value becomes null, replacing the "default" name rather than keeping it.
    this.config = cfg == null || cfg.isEmpty() ? null : cfg;
  }

  public void setContext(String ctxt) {
    this.context = ctxt == null || ctxt.isEmpty() ? null : ctxt;
  }

  public void setDest(String destination) {
    this.dest = destination == null || destination.isEmpty() ? null : destination;
  }

  public void setExcludes(String exc) {
    this.excludes = exc == null || exc.isEmpty() ? null : exc;
  }

  public void setIncludes(String inc) {
    this.includes = inc == null || inc.isEmpty() ? null : inc;
  }

  public void setMetadataOnly(boolean metadataonly) {
    this.metadataOnly = metadataonly;
  }

  public void setBinaryMetadataOnly(boolean binarymetadataonly) {
    this.binaryMetadataOnly = binarymetadataonly;
  }

  public void setSrc(String source) {
    this.src = source == null || source.isEmpty() ? null : source;
  }

  public void setSrcuris(String srcURIs) {
    this.srcuris = srcURIs == null || srcURIs.isEmpty() ? null : srcURIs;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public void execute() throws BuildException {
    // Accepts src alone, srcuris with context, or context with group; for example context alone
    // fails here, and srcuris without context fails two checks later.
    if (this.src == null && this.srcuris == null && (this.context == null || this.group == null))
      throw new BuildException("One of src, srcuris or (context and group) must be specified");
    if (this.src != null && this.srcuris != null)
      throw new BuildException("Only one of src or srcuris can be specified");
    if (this.srcuris != null && this.context == null)
      throw new BuildException("Context must be specified if srcuris is used");
    // Rejected only when both forward depths are nonzero, so an attribute combined with an element
    // whose forward is 0 passes.
    if (this.forward != 0 && this.xrefs != null && this.xrefs.getForward() != 0)
      throw new BuildException("XRefs forward depth cannot be specified twice as an attribute and as an inner element");
    // Index-complete filtering needs a group, even when src or srcuris supplies the source.
    if (this.filter != null && this.filter.getIndexComplete() && this.group == null)
      throw new BuildException("Group must be specified if indexcomplete is used");

    Export export = new Export();
    export.setLogger(AntLogger.newInstance(this));
    export.setSource(this.src);
    export.setSourceURIs(this.srcuris);
    export.setContext(this.context);
    export.setDestination(this.dest);
    export.setIncludesExcludes(this.includes, this.excludes);
    export.setMetadataOnly(this.metadataOnly, this.binaryMetadataOnly);
    export.setAllUrls(this.allUrls);
    export.setInterpublicationXrefs(this.interpublicationXrefs);
    export.setLoadDetails(this.loadImages, this.loadAlternates);
    export.setFailOnError(this.failOnError);
    export.setCompare(this.compareVersion);
    export.setGroup(this.group);
    export.setRelease(this.versionName);
    export.setPublication(this.publicationid, this.processPublication, this.position);
    if (this.filter != null) {
      export.setFiltering(this.filter.getWith(), this.filter.getWithout(), this.filter.getSince(), this.filter.getRanges(), this.filter.getIndexComplete());
    }
    // Depths and types come from the element first, so the attribute below can override the depths
    // afterwards.
    if (this.xrefs != null) {
      export.setXRefDepths(this.xrefs.getForward(), this.xrefs.getReverse());
      export.setXRefTypes(this.xrefs.getTypes());
    }
    // the depth attribute overrides the depths of the inner element
    if (this.forward > 0)
      export.setXRefDepths(this.forward, 0);

    // failOnError has already been handed to Export, so every Throwable reaching here, Errors
    // included, stops the build.
    try {
      export.export(ANTUtils.buildConfig(this.getProject(), this.config));
    } catch (Throwable e) {
      throw new BuildException("Failed to export: " + e.getMessage(), e);
    }
  }
}
