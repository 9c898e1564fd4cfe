/*
 * Ant task that checks its string attributes, builds a configured Diff for a source folder and a
 * destination folder, and runs it. The setters, and createFiles for a nested files element, only
 * store values. execute then resolves both folders, turns the maxevents, whitespace and
 * granularity strings into Diff settings, and calls addDiffElements. Any invalid setting or
 * DiffException becomes a BuildException.
 */
package com.obvavik.publishapi.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.config.TextGranularity;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.psml.diff.Diff;
import org.obvavik.psml.diff.DiffException;
import org.obvavik.psml.diff.DiffFiles;
import org.slf4j.Logger;

/**
 * An Ant {@link Task} to add diff elements to the files of a source folder.
 *
 */
public final class DiffTask extends Task {

  /**
   * The source folder.
   */
  @Nullable
  private String src = null;

  /**
   * The destination folder.
   */
  @Nullable
  private String dest = null;

  /**
   * Kept as text and parsed in execute; when unset, execute uses 4000000.
   */
  @Nullable
  private String maxEvents = null;

  /**
   * Accepted values are preserve, compare and ignore; null counts as preserve.
   */
  @Nullable
  private String whiteSpaceProcessing = null;

  /**
   * Accepted values are space_word, word, character and text; null counts as space_word.
   */
  @Nullable
  private String textGranularity = null;

  /**
   * Each createFiles call replaces this, so only the last nested files element takes effect.
   */
  @Nullable
  private DiffFiles filesFilter = null;

  public DiffTask() {
  }

  /**
   * Set the source folder
   *
   * @param source source folder
   */
  public void setSrc(String source) {
    src = source;
  }

  /**
   * Set the destination folder
   *
   * @param destination destination folder
   */
  public void setDest(String destination) {
    dest = destination;
  }

  /**
   * Set the white space processing
   *
   * @param whitespace  white space processing
   */
  public void setWhitespace(String whitespace) {
    whiteSpaceProcessing = whitespace;
  }

  /**
   * Set the granularity
   *
   * @param granularity text granularity
   */
  public void setGranularity(String granularity) {
    textGranularity = granularity;
  }

  public void setMaxevents(String maxevents) {
    maxEvents = maxevents;
  }

  /**
   * Ant calls this for a nested files element and configures the returned object, which execute
   * later turns into a matcher.
   */
  public DiffFiles createFiles() {
    filesFilter = new DiffFiles();
    return filesFilter;
  }

  /**
   * Run the Ant task
   *
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {
    if (src == null)
      throw new BuildException("Src must be specified");

    // A relative src is tried against the working directory first, then against the project base
    // directory; e.g. src=docs falls back to basedir/docs.
    File source = new File(src);
    if (!source.exists())
      source = new File(this.getProject().getBaseDir(), src);
    if (!source.exists())
      throw new BuildException("Invalid src location " + src);

    if (dest == null)
      throw new BuildException("Dest must be specified");

    File destination = new File(dest);
    // The result of mkdirs is not checked here; the exists test below reports a failure.
    if (!destination.exists())
      destination.mkdirs();
    if (!destination.exists())
      throw new BuildException("Failed to create destination folder " + dest);
    // An existing plain file at dest is rejected rather than written into.
    if (!destination.isDirectory())
      throw new BuildException("Invalid destination folder " + dest);

    Logger logger = AntLogger.newInstance(this);

    // Log to Ant output by default.
    Diff diff = new Diff();
    diff.setLogger(logger);
    diff.setSrc(source);
    diff.setDest(destination);

    // Without a nested files element no matcher is passed to Diff.
    if (filesFilter != null) {
      diff.setFilesMatcher(filesFilter.buildMatcher());
    }

    if (maxEvents == null) {
      diff.setMaxEvents(4000000);
    } else {
      try {
        // e.g. maxevents=abc is reported as a BuildException naming the bad value.
        int max = Integer.parseInt(maxEvents);
        diff.setMaxEvents(max);
      } catch (NumberFormatException ex) {
        throw new BuildException("Invalid maxevents " + maxEvents);
      }
    }

    // Matching is case-sensitive, so a value such as Compare falls through to the error.
    if (whiteSpaceProcessing != null && !"preserve".equals(whiteSpaceProcessing)) {
      if ("compare".equals(whiteSpaceProcessing)) {
        diff.setWhiteSpaceProcessing(WhiteSpaceProcessing.COMPARE);
      } else if ("ignore".equals(whiteSpaceProcessing)) {
        diff.setWhiteSpaceProcessing(WhiteSpaceProcessing.IGNORE);
      } else {
        throw new BuildException("Invalid whitespace " + whiteSpaceProcessing);
      }
    } else {
      diff.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
    }

    // Unlike whitespace, an unknown granularity is rejected even when it differs only in case.
    if (textGranularity == null || "space_word".equals(textGranularity)) {
      diff.setGranularity(TextGranularity.SPACE_WORD);
    } else if ("word".equals(textGranularity)) {
      diff.setGranularity(TextGranularity.WORD);
    } else if ("character".equals(textGranularity)) {
      diff.setGranularity(TextGranularity.CHARACTER);
    } else if ("text".equals(textGranularity)) {
      diff.setGranularity(TextGranularity.TEXT);
    } else {
      throw new BuildException("Invalid granularity " + textGranularity);
    }

    try {
      diff.addDiffElements(false);
    } catch (DiffException ex) {
      // Passing the exception as cause keeps the underlying error visible in the Ant output.
      throw new BuildException(ex.getMessage(), ex);
    }
  }

}
