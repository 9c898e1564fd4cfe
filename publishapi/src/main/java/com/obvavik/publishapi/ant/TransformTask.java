package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.process.config.Param;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.config.IncludeExclude;
import org.obvavik.psml.process.config.XSLTTransformation;
import org.obvavik.psml.process.util.XSLTTransformer;
import org.obvavik.psml.util.RelativePaths;
import org.slf4j.Logger;

/**
 * Ant task that runs one XSLT over a single file or over every file under a folder. The src, dest
 * and xslt attributes are all required.
 */
public final class TransformTask extends Task {

  private @Nullable String src = null;
  private @Nullable String dest = null;
  private @Nullable String xsl = null;
  private boolean moveall = false;
  private @Nullable TransformFiles filesFilter = null;
  private final Collection<Param> params = new ArrayList<>();

  /**
   * Set the src folder or file
   * 
   * @param source  the source file/folder name
   */
  public void setSrc(String source) {
    this.src = source;
  }

  /**
   * Set the dest folder or file
   * 
   * @param destination  the destination file/folder name
   */
  public void setDest(String destination) {
    this.dest = destination;
  }

  /**
   * Set the xslt
   * 
   * @param xslt  the xslt location
   */
  public void setXSLT(String xslt) {
    this.xsl = xslt;
  }

  /**
   * Set the moveall
   * 
   * @param moveall  whether to move all
   */
  public void setMoveAll(boolean moveall) {
    this.moveall = moveall;
  }

  /**
   * Add a new param
   * 
   * @return a param
   */
  public Param createParam() {
    Param param = new Param();
    this.params.add(param);
    return param;
  }

  /**
   * Add a new file filter
   * 
   * @return a files filter
   */
  public TransformFiles createFiles() {
    this.filesFilter = new TransformFiles();
    return this.filesFilter;
  }

  @Override
  public void execute() throws BuildException {
    // Check source
    File source = checkSrc();

    // Check xslt
    File xslt = checkXSLT();

    // Destination may be folder or file, but must be specified
    if (this.dest == null)
      throw new BuildException("Dest must be specified");

    File destination = new File(this.dest);
    // Check destination
    File destFolder = source.isDirectory() ? destination : destination.getAbsoluteFile().getParentFile();
    if (!destFolder.exists())
      destFolder.mkdirs();
    // The result of mkdirs is not used. Checking existence again reports the failure either way.
    if (!destFolder.exists())
      throw new BuildException("Failed to create destination folder " + destFolder.getAbsolutePath());
    if (!destFolder.isDirectory())
      throw new BuildException("Invalid destination folder " + destFolder.getAbsolutePath());

    // Create transform
    XSLTTransformation transform = new XSLTTransformation();
    transform.setXSLT(xslt.getAbsolutePath());
    // Only the last nested files element counts, because createFiles replaces the previous one.
    // Without one, the filter is left empty.
    if (this.filesFilter != null) {
      transform.addIncludes(this.filesFilter.getIncludes());
      transform.addExcludes(this.filesFilter.getExcludes());
      for (IncludeExclude ie : this.filesFilter.getIncludeExcludes()) {
        transform.addIncludeExclude(ie);
      }
    }
    for (Param p : this.params) {
      transform.setParam(p.getName(), p.getValue());
    }

    Logger logger = AntLogger.newInstance(this);

    // Get file(s)
    logger.debug("Collecting file(s) from {}", source.getAbsolutePath());
    // Keys are output paths relative to destFolder and values are the source files.
    Map<String, File>files = new HashMap<>();
    if (!source.isDirectory()) {
      // A single source file is keyed by the dest name, so the output takes that name. For
      // example, src="a.xml" with dest="out/b.html" writes b.html into out.
      files.put(destination.getName(), source);
    } else {
      this.collectAll(source, files);
    }

    // Run and Go!
    logger.info("Running transform with {}", this.xsl);
    try {
      XSLTTransformer transformer = new XSLTTransformer(transform);
      transformer.setLog(logger);
      transformer.setValidate(false);
      transformer.setPreserveSrc(false);
      transformer.setMoveAll(this.moveall);
      transformer.transform(files, destFolder);
    } catch (ProcessException e) {
      throw new BuildException(e);
    }
  }

  /**
   * Traverse folders recursively adding all files found to
   * list.
   *
   * @param file A folder or a file.
   * @param files Takes all files found, folders are not added.
   */
  private void collectAll(File file, Map<String, File>files) {
    // The source folder itself is the root, so keys carry no leading source folder name.
    this.collectFiles(file, file, files);
  }

  /**
   * Traverse folders recursively adding all files found to
   * list.
   *
   * @param file A folder or a file.
   * @param files Takes all files found, folders are not added.
   */
  private void collectFiles(File file, File root, Map<String, File>files) {
    if (file.isDirectory()) {
      File[] all = file.listFiles();
      // listFiles returns null when the folder cannot be read, and such folders are skipped
      // without error.
      if (all != null) {
        for (File file2 : all) {
          this.collectFiles(file2, root, files);
        }
      }
    } else if (file.isFile()) {
      // Entries that are neither file nor folder are ignored.
      files.put(RelativePaths.computeCanonical(file, root), file);
    }
  }

  /**
   * The path is tried as given, which is relative to the working directory, then against the
   * project base dir.
   */
  private File checkSrc() throws BuildException {
    if (this.src == null)
      throw new BuildException("Src must be specified");

    File source = new File(this.src);
    // Check source exist
    if (!source.exists()) {
      source = new File(getProject().getBaseDir(), this.src);
    }
    if (!source.exists())
      throw new BuildException("Invalid src location " + this.src);
    return source;
  }

  /**
   * Resolved the same way as src, first as given, then against the project base dir.
   */
  private File checkXSLT() throws BuildException {
    if (this.xsl == null)
      throw new BuildException("Xslt must be specified");

    File xslt = new File(this.xsl);

    // Check xslt
    if (!xslt.exists()) {
      xslt = new File(getProject().getBaseDir(), this.xsl);
    }
    if (!xslt.exists())
      throw new BuildException("Invalid xslt location " + this.xsl);
    return xslt;
  }
}
