/*
 * Ant task converting one PSML file to Markdown: execute resolves src and dest against the
 * project, ensures the output folder exists, loads the PSML as UTF-8, then serializes it to a
 * UTF-8 Markdown file, routing serializer diagnostics to the task log.
 */
package com.obvavik.publishapi.ant.md;

import com.obvavik.publishapi.ant.AntLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.PSML;
import org.obvavik.psml.md.MarkdownOutputOptions;
import org.obvavik.psml.md.MarkdownSerializer;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.util.DiagnosticCollector;
import org.slf4j.Logger;

public class MarkdownExportTask extends Task {

  /**
   * Paths set from the task's attributes; both must be set before execute runs, and relative ones
   * resolve against the project.
   */
  private @Nullable String src;
  private @Nullable String dest;

  public void setSrc(String src) {
    this.src = src;
  }

  public void setDest(String dest) {
    this.dest = dest;
  }

  @Override
  public void execute() throws BuildException {

    // Validate parameters
    if (this.src == null || this.dest == null)
      throw new BuildException("Both src and dest attributes are required");

    try {
      File input  = getProject().resolveFile(this.src);
      File output = getProject().resolveFile(this.dest);
      File parent = output.getParentFile();
      // mkdirs returns false when the directory already exists, so isDirectory decides; only a
      // parent that still is not a directory fails.
      if (parent != null && !parent.mkdirs() && !parent.isDirectory())
        throw new BuildException("Unable to create directory: " + parent.getAbsolutePath());

      final Logger logger = AntLogger.newInstance(this);

      logger.info("Converting PSML file: {} to Markdown: {}", this.src, this.dest);

      // Parse the PSML
      PSMLElement psml;
      try (BufferedReader in = new BufferedReader(new FileReader(input, StandardCharsets.UTF_8))) {
        psml = PSML.load(in);
      }

      // Serialize to Markdown
      MarkdownSerializer md = new MarkdownSerializer();
      md.setOptions(MarkdownOutputOptions.defaultOptions()
        .image(MarkdownOutputOptions.ImageFormat.NONE));
      // Error diagnostics log as errors, the rest as warnings; the collector itself only logs and
      // never throws.
      DiagnosticCollector collector = (isError, message) -> {
        if (isError) {
          logger.error(message);
        } else {
          logger.warn(message);
        }
      };

      try (BufferedWriter out = new BufferedWriter(new FileWriter(output, StandardCharsets.UTF_8))) {
        md.serialize(psml, out, collector);
      }

      logger.info("Conversion completed successfully");

    } catch (Exception ex) {
      // Any failure, including the directory check above, is rethrown as a BuildException carrying
      // the cause's message.
      throw new BuildException("Error converting PSML to Markdown: " + ex.getMessage(), ex);
    }
  }
}
