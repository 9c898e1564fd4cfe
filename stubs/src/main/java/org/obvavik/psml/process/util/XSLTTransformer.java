package org.obvavik.psml.process.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.config.XSLTTransformation;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Stand-in for the maker's PSML processing library: runs an {@link XSLTTransformation} over files
 * with the JDK's XSLT processor.
 */
public final class XSLTTransformer {

  private final XSLTTransformation transformation;
  private Logger log = NOPLogger.NOP_LOGGER;
  private boolean moveAll = false;

  /**
   * @param transformation the XSLT, its parameters and its file filter
   */
  public XSLTTransformer(XSLTTransformation transformation) {
    this.transformation = transformation;
  }

  /**
   * @param log the logger that reports each file
   */
  public void setLog(Logger log) {
    this.log = log;
  }

  /**
   * @param validate an option of the real transformer; this stand-in does not validate
   */
  public void setValidate(boolean validate) {
  }

  /**
   * @param preserveSrc an option of the real transformer; this stand-in never changes the sources
   */
  public void setPreserveSrc(boolean preserveSrc) {
  }

  /**
   * @param moveAll whether the files that the filter rejects are copied unchanged to the destination
   */
  public void setMoveAll(boolean moveAll) {
    this.moveAll = moveAll;
  }

  /**
   * Transforms each file that the filter accepts into the destination folder.
   *
   * @param files output paths ('/'-separated, relative to destFolder) to source files; the filter
   *        matches the output path
   * @param destFolder the destination folder
   * @throws ProcessException when the XSLT cannot be compiled or a file cannot be written
   */
  public void transform(Map<String, File> files, File destFolder) throws ProcessException {
    String xslt = this.transformation.getXSLT();
    Templates templates;
    try {
      // Not in secure-processing mode: it would refuse the stylesheet's own xsl:import and
      // xsl:include, and the stylesheet and files are the user's.
      templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new File(xslt)));
    } catch (TransformerException ex) {
      throw new ProcessException("Invalid XSLT " + xslt + ": " + ex.getMessageAndLocation(), ex);
    }
    for (Map.Entry<String, File> entry : new TreeMap<>(files).entrySet()) {
      File source = entry.getValue();
      File target = new File(destFolder, entry.getKey());
      try {
        Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
        if (this.transformation.matches(entry.getKey())) {
          this.log.info("Transforming {} to {}", source, target);
          Transformer transformer = templates.newTransformer();
          this.transformation.getParams().forEach(transformer::setParameter);
          try (OutputStream out = Files.newOutputStream(target.toPath())) {
            transformer.transform(new StreamSource(source), new StreamResult(out));
          }
        } else if (this.moveAll) {
          this.log.debug("Copying {} to {}", source, target);
          Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (IOException ex) {
        throw new ProcessException("Failed to write " + target + ": " + ex.getMessage(), ex);
      } catch (TransformerException ex) {
        throw new ProcessException("Failed to transform " + source + ": " + ex.getMessageAndLocation(), ex);
      }
    }
  }
}
