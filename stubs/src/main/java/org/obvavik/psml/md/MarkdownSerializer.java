package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Writer;

import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.util.DiagnosticCollector;

/**
 * Stand-in for the maker's PSML Markdown library: writes PSML as Markdown. Elements that have no
 * Markdown form are reported as warnings and their text is kept.
 */
public final class MarkdownSerializer {

  private MarkdownOutputOptions options = MarkdownOutputOptions.defaultOptions();

  /**
   * @param options the output options
   */
  public void setOptions(MarkdownOutputOptions options) {
    this.options = options;
  }

  /**
   * @param psml the PSML element to write, usually a document
   * @param out receives the Markdown
   * @param collector receives the warnings
   * @throws IOException when the Markdown cannot be written
   */
  public void serialize(PSMLElement psml, Writer out, DiagnosticCollector collector) throws IOException {
    StringBuilder md = new StringBuilder();
    block(psml, md, collector);
    out.write(md.toString().strip() + "\n");
  }

  private void blocks(PSMLElement parent, StringBuilder md, DiagnosticCollector collector) {
    for (Object node : parent.getNodes()) {
      if (node instanceof PSMLElement e) {
        block(e, md, collector);
      } else if (!((String) node).isBlank()) {
        md.append(markdown(node, collector)).append("\n\n");
      }
    }
  }

  private void block(PSMLElement e, StringBuilder md, DiagnosticCollector collector) {
    switch (e.getName()) {
      case "document", "section", "fragment" -> blocks(e, md, collector);
      case "heading" -> md.append("#".repeat(level(e))).append(' ').append(inlines(e, collector)).append("\n\n");
      case "para" -> md.append(inlines(e, collector)).append("\n\n");
      case "bold", "italic", "monospace", "link", "image" -> md.append(markdown(e, collector)).append("\n\n");
      case "list", "nlist" -> {
        list(e, md, "", collector);
        md.append('\n');
      }
      case "preformat" -> {
        String code = e.getText();
        md.append("```\n").append(code).append(code.endsWith("\n") ? "" : "\n").append("```\n\n");
      }
      default -> {
        collector.report(false, "PSML element " + e.getName() + " has no Markdown form: only its text is kept");
        blocks(e, md, collector);
      }
    }
  }

  private void list(PSMLElement list, StringBuilder md, String indent, DiagnosticCollector collector) {
    int number = 1;
    for (Object node : list.getNodes()) {
      if (!(node instanceof PSMLElement item)) continue;
      String marker = list.getName().equals("nlist") ? number++ + ". " : "- ";
      StringBuilder text = new StringBuilder();
      StringBuilder sublists = new StringBuilder();
      for (Object child : item.getNodes()) {
        if (child instanceof PSMLElement e && (e.getName().equals("list") || e.getName().equals("nlist"))) {
          list(e, sublists, indent + " ".repeat(marker.length()), collector);
        } else if (child instanceof PSMLElement e && e.getName().equals("para")) {
          text.append(inlines(e, collector)).append(' ');
        } else {
          inline(child, text, collector);
        }
      }
      md.append(indent).append(marker).append(text.toString().trim()).append('\n').append(sublists);
    }
  }

  /** The trimmed Markdown of the child nodes of an element. */
  private String inlines(PSMLElement parent, DiagnosticCollector collector) {
    StringBuilder md = new StringBuilder();
    for (Object node : parent.getNodes()) {
      inline(node, md, collector);
    }
    return md.toString().trim();
  }

  /** The trimmed Markdown of one inline node. */
  private String markdown(Object node, DiagnosticCollector collector) {
    StringBuilder md = new StringBuilder();
    inline(node, md, collector);
    return md.toString().trim();
  }

  private void inline(Object node, StringBuilder md, DiagnosticCollector collector) {
    if (!(node instanceof PSMLElement e)) {
      md.append(((String) node).replaceAll("\\s+", " ").replaceAll("([\\\\`*_\\[\\]])", "\\\\$1"));
      return;
    }
    switch (e.getName()) {
      case "bold" -> md.append("**").append(inlines(e, collector)).append("**");
      case "italic" -> md.append('*').append(inlines(e, collector)).append('*');
      case "monospace" -> md.append('`').append(e.getText()).append('`');
      case "link" -> md.append('[').append(inlines(e, collector)).append("](").append(e.getAttribute("href")).append(')');
      case "image" -> {
        if (this.options.getImage() == MarkdownOutputOptions.ImageFormat.MARKDOWN) {
          String alt = e.getAttribute("alt");
          md.append("![").append(alt == null ? "" : alt).append("](").append(e.getAttribute("src")).append(')');
        }
      }
      default -> {
        collector.report(false, "PSML element " + e.getName() + " has no Markdown form: only its text is kept");
        md.append(inlines(e, collector));
      }
    }
  }

  private static int level(PSMLElement heading) {
    try {
      return Math.max(1, Math.min(6, Integer.parseInt(heading.getAttribute("level"))));
    } catch (NumberFormatException ex) {
      return 1;
    }
  }
}
