package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

/**
 * The diff task, run from diff.xml.
 */
class DiffTaskTest extends AntTestCase {

  @Test
  void diffsTheChosenFilesOfTheSrcFolderIntoDest() throws Exception {
    this.ant.run("diff.xml", "diff");
    File out = new File(this.ant.work, "diffed");
    assertEquals("<note>second</note>", TransformTaskTest.read(new File(out, "sub/b.xml")));
    assertTrue(new File(out, "a.xml").isFile());
    assertFalse(new File(out, "notes.txt").exists());
    assertTrue(this.ant.logged(Project.MSG_INFO, "Processing sub/b.xml"), this.ant.log());
  }

  @Test
  void failsWithoutSrcOrWithAnUnknownOption() {
    assertEquals("Src must be specified", fails("no-src"));
    assertEquals("Invalid whitespace Preserve", fails("diff", "whitespace", "Preserve"));
    assertEquals("Invalid granularity line", fails("diff", "granularity", "line"));
    assertEquals("Invalid maxevents 4e6", fails("diff", "maxevents", "4e6"));
    assertFalse(new File(this.ant.work, "diffed/a.xml").exists());
  }

  private String fails(String target, String... properties) {
    return assertThrows(BuildException.class, () -> this.ant.run("diff.xml", target, properties)).getMessage();
  }

}
