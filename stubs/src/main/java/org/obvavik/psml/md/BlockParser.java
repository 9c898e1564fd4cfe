package org.obvavik.psml.md;

import java.util.List;

import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.LinkReferenceDefinition;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLElement.Name;
import org.obvavik.psml.util.DiagnosticCollector;

/**
 * Stand-in for the maker's PSML Markdown library: turns Markdown into a PSML section of fragments.
 * The Markdown is parsed by commonmark; its node tree is mapped to PSML.
 */
public final class BlockParser {

  private final MarkdownInputOptions options;

  /**
   * @param options the parsing options
   */
  public BlockParser(MarkdownInputOptions options) {
    this.options = options;
  }

  /**
   * Unknown Markdown constructs are reported as warnings and their text is kept.
   *
   * @param lines the Markdown lines
   * @param collector receives the warnings
   * @return one {@code section} (id "content") holding {@code fragment}s (ids "1", "2", ...)
   */
  public List<PSMLElement> parse(List<String> lines, DiagnosticCollector collector) {
    Node document = Parser.builder().build().parse(String.join("\n", lines));
    PSMLElement section = new PSMLElement(Name.SECTION);
    section.setAttribute("id", "content");
    int count = 1;
    PSMLElement fragment = fragment(section, count);
    for (Node node = document.getFirstChild(); node != null; node = node.getNext()) {
      if (node instanceof Heading && this.options.isNewFragmentPerHeading() && !fragment.getNodes().isEmpty()) {
        fragment = fragment(section, ++count);
      }
      convert(node, fragment, collector);
    }
    return List.of(section);
  }

  private static PSMLElement fragment(PSMLElement section, int id) {
    PSMLElement fragment = new PSMLElement(Name.FRAGMENT);
    fragment.setAttribute("id", String.valueOf(id));
    section.addNode(fragment);
    return fragment;
  }

  private static void convert(Node node, PSMLElement parent, DiagnosticCollector collector) {
    PSMLElement e;
    if (node instanceof Text t) {
      parent.addText(t.getLiteral());
      return;
    } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
      parent.addText("\n");
      return;
    } else if (node instanceof LinkReferenceDefinition) {
      // Already applied to the links that use it.
      return;
    } else if (node instanceof Paragraph) {
      if (node.getParent() instanceof ListItem && node.getParent().getParent() instanceof ListBlock l && l.isTight()) {
        children(node, parent, collector);
        return;
      }
      e = new PSMLElement(Name.PARA);
    } else if (node instanceof Heading h) {
      e = new PSMLElement(Name.HEADING);
      e.setAttribute("level", String.valueOf(h.getLevel()));
    } else if (node instanceof BulletList) {
      e = new PSMLElement(Name.LIST);
    } else if (node instanceof OrderedList) {
      e = new PSMLElement(Name.NLIST);
    } else if (node instanceof ListItem) {
      e = new PSMLElement(Name.ITEM);
    } else if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) {
      e = new PSMLElement(Name.PREFORMAT);
      String code = node instanceof FencedCodeBlock f ? f.getLiteral() : ((IndentedCodeBlock) node).getLiteral();
      e.addText(code.endsWith("\n") ? code.substring(0, code.length() - 1) : code);
    } else if (node instanceof StrongEmphasis) {
      e = new PSMLElement(Name.BOLD);
    } else if (node instanceof Emphasis) {
      e = new PSMLElement(Name.ITALIC);
    } else if (node instanceof Code c) {
      e = new PSMLElement(Name.MONOSPACE);
      e.addText(c.getLiteral());
    } else if (node instanceof Link l) {
      e = new PSMLElement(Name.LINK);
      e.setAttribute("href", l.getDestination());
    } else if (node instanceof Image i) {
      e = new PSMLElement(Name.IMAGE);
      e.setAttribute("src", i.getDestination());
      PSMLElement alt = new PSMLElement(Name.PARA);
      children(node, alt, collector);
      e.setAttribute("alt", alt.getText());
      parent.addNode(e);
      return;
    } else {
      collector.report(false, "Markdown " + node.getClass().getSimpleName() + " is not supported: only its text is kept");
      if (node instanceof HtmlBlock b) {
        e = new PSMLElement(Name.PARA);
        e.addText(b.getLiteral());
        parent.addNode(e);
      } else if (node instanceof HtmlInline i) {
        parent.addText(i.getLiteral());
      } else {
        children(node, parent, collector);
      }
      return;
    }
    children(node, e, collector);
    parent.addNode(e);
  }

  private static void children(Node node, PSMLElement parent, DiagnosticCollector collector) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
      convert(child, parent, collector);
    }
  }
}
