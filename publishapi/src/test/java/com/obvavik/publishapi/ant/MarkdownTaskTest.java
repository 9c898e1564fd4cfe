package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The markdown-import and markdown-export tasks, run from markdown.xml.
 */
class MarkdownTaskTest extends AntTestCase {

  @Test
  void importsMarkdownAsAFragmentPerHeading() throws Exception {
    this.ant.run("markdown.xml", "import");
    assertEquals("<document level=\"portable\"><section id=\"content\">"
        + "<fragment id=\"1\"><heading level=\"1\">Title</heading>"
        + "<para>A <italic>first</italic> paragraph\nwith <bold>bold</bold> text.</para></fragment>"
        + "<fragment id=\"2\"><heading level=\"2\">Steps</heading>"
        + "<list><item>one</item><item><monospace>two</monospace></item></list>"
        + "<para><image src=\"logo.png\" alt=\"logo\"/></para></fragment></section></document>",
        Files.readString(new File(this.ant.work, "psml/doc.psml").toPath()));
  }

  @Test
  void exportsTheImportedPSMLWithoutImages() throws Exception {
    this.ant.run("markdown.xml", "export");
    assertEquals("# Title\n\nA *first* paragraph with **bold** text.\n\n## Steps\n\n- one\n- `two`\n",
        Files.readString(new File(this.ant.work, "md/doc.md").toPath()));
  }

}
