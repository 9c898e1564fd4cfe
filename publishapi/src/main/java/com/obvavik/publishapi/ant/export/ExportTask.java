package com.obvavik.publishapi.ant.export;

import com.obvavik.publishapi.Export;
import com.obvavik.publishapi.ant.AntLogger;
import com.obvavik.publishapi.utils.ANTUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;

/**
 * Implements an Ant task to export a ObvaVik document
 *
 * <strong>Attributes</strong>
 * <br><dl>
    <dt>src</dt>
    <dd>the URI ID of the file to export</dd>
    <dt>dest</dt>
    <dd>the destination of the export</dd>
    <dt>group</dt>
    <dd>the group of the context folder</dd>
    <dt>context</dt>
    <dd>the URI ID of the context folder</dd>
    <dt>includes</dt>
    <dd>only export this list of comma-separated file names</dd>
    <dt>excludes</dt>
    <dd>skip this list of comma-separated file names</dd>
    <dt>compareTo</dt>
    <dd>the version to compare against</dd>
    <dt>metadataOnly</dt>
    <dd>only export metadata</dd>
    <dt>binaryMetadataOnly</dt>
    <dd>only export metadata of binaries</dd>
    <dt>allurls</dt>
    <dd>export all files regardless of modification state</dd>
    <dt>interpublicationXrefs</dt>
	<dd>for publications, export inter-publication xlinks</dd>
    <dt>independent</dt>
    <dd>export independent files (i.e. not tied to a publication)</dd>
    <dt>loadImages</dt>
    <dd>load information about images</dd>
    <dt>loadAlternates</dt>
    <dd>load information about alternate representations</dd>
    <dt>version</dt>
    <dd>the version to export</dd>
    <dt>publicationid</dt>
    <dd>the ID of the publication to be exported</dd>
    <dt>position</dt>
    <dd>the position of the file to export in the publication</dd>
    <dt>processPublication</dt>
    <dd><code>true</code> to process the publication file itself, in addition to the children files</dd>
    <dt>xrefDepth</dt>
    <dd>the forward depth of XRef's to resolve</dd>
    <dt>failOnError</dt>
    <dd>to fail the build on error</dd>
	</dl>
 * 
 * <strong>Inner elements</strong>
 * <br><dl>
 * 	<dt>Filter</dt>
 * 	<dd>To filter the files to export</dd>
 * 	<dt>XRefs</dt>
 * 	<dd>To resolve the XRefs of the files to export</dd>
 * </dl>
 * 
 */
public final class ExportTask extends Task {

  /**
   * The source
   */
  private @Nullable String src = null;

  /**
   * The group
   */
  private @Nullable String group = null;

  /**
   * The destination
   */
  private @Nullable String dest = null;

  /**
   * The Source URIs
   */
  private @Nullable String srcuris = null;

  /**
   * The Context
   */
  private @Nullable String context = null;

  /**
   * Includes
   */
  private @Nullable String includes = null;

  /**
   * Excludes
   */
  private @Nullable String excludes = null;

  /**
   * The configuration
   */
  private String config = "default";

  /**
   * Fail on error
   */
  private boolean failOnError = true;

  /**
   * Only export the metadata
   */
  private boolean metadataOnly = false;

  /**
   *  Only export the binary metadata
   */
  private boolean binaryMetadataOnly = false;

  /**
   * Export all URLs
   */
  private boolean allUrls = false;

  /**
   * Interpublication xref resolution
   */
  private boolean interpublicationXrefs = false;

  /**
   * Independent
   */
  private boolean independent = false;

  /**
   * Load images
   */
  private boolean loadImages = true;

  /**
   * Load alternates
   */
  private boolean loadAlternates = true;

  /**
   * Compare to version
   */
  private @Nullable String compareVersion = null;

  /**
   * The version name
   */
  private @Nullable String versionName = null;

  /**
   * The publication ID
   */
  private @Nullable String publicationid = null;

  /**
   * The position
   */
  private int position = 1;

  /**
   * Process publication
   */
  private boolean processPublication = false;

  /**
   * The filter
   */
  private @Nullable Filter filter = null;

  /**
   * The forward depth
   */
  private int forward = 0;

  /**
   * The xrefs element
   */
  private @Nullable XRefs xrefs = null;

  /**
   * Compare against version
   * 
   * @param compare compare
   */
  public void setCompareTo(String compare) {
    this.compareVersion = compare;
  }

  /**
   * @param release release
   */
  public void setVersion(@Nullable String release) {
    // Empty strings are treated as unset here and in the other string setters, so version=""
    // behaves as if omitted.
    this.versionName = release != null && !release.isEmpty() ? release : null;
  }

  /**
   * @param id id
   */
  public void setPublicationID(@Nullable String id) {
    this.publicationid = id != null && !id.isEmpty() ? id : null;
  }

  /**
   * @param pos position
   */
  public void setPosition(int pos) {
    this.position = pos;
  }

  /**
   * @param process process
   */
  public void setProcessPublication(boolean process) {
    this.processPublication = process;
  }

  /**
   * @param load load
   */
  public void setLoadImages(boolean load) {
    this.loadImages = load;
  }

  /**
   * @param allurls all urls
   */
  public void setAllurls(boolean allurls) {
    this.allUrls = allurls;
  }

  /**
   * @param resolve resolve
   */
  public void setInterpublicationXrefs(boolean resolve) {
    this.interpublicationXrefs = resolve;
  }

  /**
   * @param ind independent
   */
  public void setIndependent(boolean ind) {
    this.independent = ind;
  }

  /**
   * @param load load
   */
  public void setLoadAlternates(boolean load) {
    this.loadAlternates = load;
  }

  /**
   * @param depth depth
   */
  public void setXRefDepth(int depth) {
    this.forward = depth;
  }

  /**
   * Set the xrefs element.
   * A new XRefs is created each time this method is called, which means only
   * the last <code>&lt;xrefs&gt;</code> element of an <code>&lt;export&gt;</code> is used.
   * 
   * @return the new XRefs.
   */
  public XRefs createXRefs() {
    this.xrefs = new XRefs();
    return this.xrefs;
  }

  /**
   * Set the filter
   * 
   * @return the new filter
   */
  public Filter createFilter() {
    this.filter = new Filter();
    return this.filter;
  }

  /**
   * @param fail fail
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Set the configuration 
   * @param config the configuration
   */
  public void setConfig(@Nullable String config) {
    this.config = config != null && !config.isEmpty() ? config : null;
  }

  /**
   * Set the context
   * @param context the context
   */
  public void setContext(@Nullable String context) {
    this.context = context != null && !context.isEmpty() ? context : null;
  }

  /**
   * Set the destination
   * 
   * @param destination destination
   */
  public void setDest(@Nullable String destination) {
    this.dest = destination != null && !destination.isEmpty() ? destination : null;
  }

  /**
   * Set the excludes
   * @param exc excludes
   */
  public void setExcludes(@Nullable String exc) {
    excludes = exc != null && !exc.isEmpty() ? exc : null;
  }

  /**
   * @param inc includes
   */
  public void setIncludes(@Nullable String inc) {
    this.includes = inc != null && !inc.isEmpty() ? inc : null;
  }

  /**
   * Set metadata only
   * @param metadataonly metadataonly
   */
  public void setMetadataOnly(boolean metadataonly) {
    this.metadataOnly = metadataonly;
  }

  /**
   * Set binary metadata only
   * 
   * @param binarymetadataonly binarymetadataonly
   */
  public void setBinaryMetadataOnly(boolean binarymetadataonly) {
    this.binaryMetadataOnly = binarymetadataonly;
  }

  /**
   * Set src
   * 
   * @param source source
   */
  public void setSrc(@Nullable String source) {
    this.src = source != null && !source.isEmpty() ? source : null;
  }

  /**
   * @param srcURIs src uris
   */
  public void setSrcuris(@Nullable String srcURIs) {
    this.srcuris = srcURIs != null && !srcURIs.isEmpty() ? srcURIs : null;
  }

  /**
   * Set group
   * 
   * @param group group
   */
  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public void execute() throws BuildException {
    // A source is needed: src or srcuris, or else both context and group.
    if (this.src == null && this.srcuris == null && (this.context == null || this.group == null))
      throw new BuildException("One of src, srcuris or (context and group) must be specified");

    // src and srcuris cannot be used together.
    if (this.src != null && this.srcuris != null)
      throw new BuildException("Only one of src or srcuris can be specified");

    // srcuris needs a context.
    if (this.srcuris != null && this.context == null)
      throw new BuildException("Context must be specified if srcuris is used");

    // Forward depth may come from the xrefDepth attribute or the xrefs element, but not both as
    // non-zero. A zero value on either side counts as unset.
    if (this.forward != 0 && this.xrefs != null && this.xrefs.getForward() != 0)
      throw new BuildException("XRefs forward depth cannot be specified twice as an attribute and as an inner element");

    // The indexcomplete filter requires a group.
    if (this.filter != null && this.filter.getIndexComplete() && this.group == null)
      throw new BuildException("Group must be specified if indexcomplete is used");

    // create export module
    Export export = new Export();

    // setup logger
    export.setLogger(AntLogger.newInstance(this));

    // setup source
    export.setSource(this.src);
    export.setSourceURIs(this.srcuris);

    // setup context
    export.setContext(this.context);

    // setup dest
    export.setDestination(this.dest);

    // setup includes/excludes
    export.setIncludesExcludes(this.includes, this.excludes);

    // setup metadataonly
    export.setMetadataOnly(this.metadataOnly, this.binaryMetadataOnly);

    // setup allurls
    export.setAllUrls(this.allUrls);

    // setup interpublication xrefs
    export.setInterpublicationXrefs(this.interpublicationXrefs);

    // setup independent
    export.setIndependent(this.independent);

    // Both flags default to true, so images and alternates are loaded unless turned off.
    export.setLoadDetails(this.loadImages, this.loadAlternates);

    // setup fail on error
    export.setFailOnError(this.failOnError);

    // setup compare 
    export.setCompare(this.compareVersion);

    // setup group
    export.setGroup(this.group);

    // setup version
    export.setRelease(this.versionName);

    // setup publication
    export.setPublication(this.publicationid, this.processPublication, this.position);

    // setup filter
    if (this.filter != null) {
      // Filter values are passed as plain strings and unset ones as null. Parsing is left to
      // Export.
      export.setFiltering(this.filter.getWith(), this.filter.getWithout(), this.filter.getSince(), this.filter.getRanges(), this.filter.getIndexComplete());
    }

    // setup xref
    if (this.xrefs != null) {
      // Only the last xrefs element is used, because createXRefs replaces the previous one.
      export.setXRefDepths(this.xrefs.getForward(), this.xrefs.getReverse());
      export.setXRefTypes(this.xrefs.getTypes());
    }

    // xref depth attribute
    if (this.forward > 0) {
      // A negative xrefDepth passes the check above but is never applied here. A positive one is
      // set after the xrefs element, keeping its reverse depth (0 without one).
      export.setXRefDepths(this.forward, this.xrefs != null ? this.xrefs.getReverse() : 0);
    }

    try {
      // do export
      export.export(ANTUtils.buildConfig(getProject(), this.config));
    } catch (Throwable e) {
      // Every Throwable, errors included, becomes a BuildException, whatever failOnError is.
      // failOnError only reaches Export through setFailOnError.
      throw new BuildException("Failed to export: "+e.getMessage(), e);
    }
  }

}
