package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The transform task, run from transform.xml.
 */
class TransformTaskTest extends AntTestCase {

  @Test
  void transformsAFolderKeepingItsSubFolders() throws Exception {
    this.ant.run("transform.xml", "folder");
    File out = new File(this.ant.work, "out");
    assertEquals("<out greeting=\"hello\">FIRST</out>", read(new File(out, "a.xml")));
    assertEquals("<out greeting=\"hello\">SECOND</out>", read(new File(out, "sub/b.xml")));
    assertFalse(new File(out, "notes.txt").exists());
  }

  @Test
  void transformsASingleFileToTheNamedDest() throws Exception {
    this.ant.run("transform.xml", "file");
    assertEquals("<out greeting=\"none\">FIRST</out>", read(new File(this.ant.work, "single/first.html")));
    assertEquals(1, new File(this.ant.work, "single").list().length);
  }

  @Test
  void copiesTheExcludedAndOtherFilesUnchangedWithMoveAll() throws Exception {
    this.ant.run("transform.xml", "moveall");
    File out = new File(this.ant.work, "all");
    assertEquals("<out greeting=\"none\">FIRST</out>", read(new File(out, "a.xml")));
    assertEquals("<note>second</note>", read(new File(out, "sub/b.xml")));
    assertEquals("plain text", read(new File(out, "notes.txt")));
  }

  static String read(File file) throws Exception {
    return Files.readString(file.toPath()).replaceFirst("<\\?xml[^>]*\\?>", "").trim();
  }

}
