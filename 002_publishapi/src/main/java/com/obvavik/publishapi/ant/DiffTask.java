package com.obvavik.publishapi.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.obvavik.diffx.config.TextGranularity;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.psml.diff.Diff;
import org.obvavik.psml.diff.DiffException;
import org.obvavik.psml.diff.DiffFiles;
import org.slf4j.Logger;

/**
 * Ant task to execute a diff.
 */
public final class DiffTask extends Task {

  /**
   * The source location
   */
  private String src = null;

  /**
   * The destination location
   */
  private String dest = null;

  /**
   * The maximum number of events allowed.
   */
  private String maxEvents = null;

  /**
   * The whitespace processing
   */
  private String whiteSpaceProcessing = null;

  /**
   * How much granularity
   */
  private String textGranularity = null;

  /**
   * Files filter
   */
  private DiffFiles filesFilter = null;

  /**
   * Create a new Diff task
   */
  public DiffTask() {
    super();
  }

  /**
   * Set the source location
   *
   * @param source The source location
   */
  public void setSrc(String source) {
    this.src = source;
  }

  /**
   * Set the destination location
   *
   * @param destination the destination location
   */
  public void setDest(String destination) {
    this.dest = destination;
  }

  /**
   * Set the whitespace rule
   *
   * @param whitespace "preserve", "compare" or "ignore"
   */
  public void setWhitespace(String whitespace) {
    this.whiteSpaceProcessing = whitespace;
  }

  /**
   * Set text granularity
   *
   * @param granularity "text", "word" or "character"
   */
  public void setGranularity(String granularity) {
    this.textGranularity = granularity;
  }

  /**
   * Set the maximum of events allowed.
   *
   * @param maxevents The maximum number of events allowed
   */
  public void setMaxevents(String maxevents) {
    this.maxEvents = maxevents;
  }

  /**
   * Add a files element
   *
   * @return DiffFiles for further configuration
   */
  public DiffFiles createFiles() {
    this.filesFilter = new DiffFiles();
    return this.filesFilter;
  }

  /**
   * Execute the task
   */
  @Override
  public void execute() throws BuildException {
    if (this.src == null) throw new BuildException("Src must be specified");

    // A relative src is tried first against the working directory, then against the project base
    // directory.
    File source = new File(this.src);
    if (!source.exists()) {
      source = new File(getProject().getBaseDir(), this.src);
    }
    if (!source.exists()) throw new BuildException("Invalid src location "+this.src);

    if (this.dest == null) throw new BuildException("Dest must be specified");

    File destination = new File(this.dest);
    if (!destination.exists()) {
      // The result of mkdirs is not checked here; the exists test below reports the failure
      // instead.
      destination.mkdirs();
    }
    if (!destination.exists()) throw new BuildException("Failed to create destination folder "+this.dest);
    // An existing plain file at dest is rejected, because output goes into a folder.
    if (!destination.isDirectory()) throw new BuildException("Invalid destination folder "+this.dest);

    Logger logger = AntLogger.newInstance(this);

    Diff diff = new Diff();
    diff.setLogger(logger);
    diff.setSrc(source);
    diff.setDest(destination);
    // Without a files element, no matcher is set on the diff.
    if (this.filesFilter != null)
      diff.setFilesMatcher(this.filesFilter.buildMatcher());

    if (this.maxEvents == null) {
      // When maxevents is absent, the limit is 4,000,000 events.
      diff.setMaxEvents(4000000);
    } else {
      try {
        // Anything parseInt rejects fails the build; zero and negative numbers are passed on
        // unchanged.
        int max = Integer.parseInt(this.maxEvents);
        diff.setMaxEvents(max);
      } catch (NumberFormatException ex) {
        throw new BuildException("Invalid maxevents "+this.maxEvents);
      }
    }

    // When whitespace is absent it means PRESERVE. The comparisons are case-sensitive, so
    // "Preserve" fails the build.
    if (this.whiteSpaceProcessing == null || "preserve".equals(this.whiteSpaceProcessing)) {
      diff.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
    } else if ("compare".equals(this.whiteSpaceProcessing)) {
      diff.setWhiteSpaceProcessing(WhiteSpaceProcessing.COMPARE);
    } else if ("ignore".equals(this.whiteSpaceProcessing)) {
      diff.setWhiteSpaceProcessing(WhiteSpaceProcessing.IGNORE);
    } else throw new BuildException("Invalid whitespace "+this.whiteSpaceProcessing);

    // When granularity is absent it means WORD. Any value other than the three names fails the
    // build.
    if (this.textGranularity == null || "word".equals(this.textGranularity)) {
      diff.setGranularity(TextGranularity.WORD);
    } else if ("character".equals(this.textGranularity)) {
      diff.setGranularity(TextGranularity.CHARACTER);
    } else if ("text".equals(this.textGranularity)) {
      diff.setGranularity(TextGranularity.TEXT);
    } else throw new BuildException("Invalid granularity "+this.textGranularity);

    try {
      diff.addDiffElements(false);
    } catch (DiffException ex) {
      // The DiffException message is kept, and the exception is chained as the cause.
      throw new BuildException (ex.getMessage(), ex);
    }
  }
}
