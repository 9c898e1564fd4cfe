/*
 * Ant task converting one Markdown file to PSML: execute resolves src and dest against the
 * project, ensures the output folder exists, reads every line as UTF-8, parses them into block
 * elements, wraps those in a portable-level document element and writes its string form as UTF-8.
 */
package com.obvavik.publishapi.ant.md;

import com.obvavik.publishapi.ant.AntLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.md.BlockParser;
import org.obvavik.psml.md.MarkdownInputOptions;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.util.DiagnosticCollector;
import org.slf4j.Logger;

public class MarkdownImportTask extends Task {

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
      // mkdirs is false for an existing directory too, so only a parent that still is not a
      // directory raises.
      if (parent != null && !parent.mkdirs() && !parent.isDirectory())
        throw new BuildException("Unable to create directory: " + parent.getAbsolutePath());

      final Logger logger = AntLogger.newInstance(this);

      logger.info("Converting Markdown file: {} to PSML: {}", this.src, this.dest);

      // Read the Markdown
      PSMLElement psml;
      try (BufferedReader in = new BufferedReader(new FileReader(input, StandardCharsets.UTF_8))) {
        // The whole file is held in memory because the block parser takes the complete list of
        // lines.
        List<String> lines = in.lines().collect(Collectors.toList());

        // Parse the Markdown
        MarkdownInputOptions options = MarkdownInputOptions.defaultDocumentOptions()
          .newFragmentPerHeading(true);
        BlockParser parser = new BlockParser(options);

        DiagnosticCollector collector = (isError, message) -> {
          if (isError) {
            logger.error(message);
          } else {
            logger.warn(message);
          }
        };
        List<PSMLElement> elements = parser.parse(lines, collector);

        // The parsed blocks come back as a plain list, so they are added under a new document
        // element whose level is set to portable.
        psml = new PSMLElement(PSMLElement.Name.DOCUMENT);
        psml.setAttribute("level", "portable");
        psml.addNodes(elements);
      }

      // Save to the destination
      try (FileWriter out = new FileWriter(output, StandardCharsets.UTF_8)) {
        out.write(psml.toString());
      }

    } catch (Exception ex) {
      // Wraps any failure, including the directory check, so Ant reports it with the cause
      // attached.
      throw new BuildException("Error converting Markdown to PSML: " + ex.getMessage(), ex);
    }
  }
}
