package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

/**
 * The export task, run from export.xml.
 */
class ExportTaskTest extends AntTestCase {

  @Test
  void exportsAFileAndTheFileItLinksToThenDeletesTheZip() throws Exception {
    File grp = new File(this.ant.data, "grp");
    grp.mkdirs();
    Files.writeString(new File(grp, "a.psml").toPath(), "<document><xref href=\"b.psml\"/></document>");
    Files.writeString(new File(grp, "b.psml").toPath(), "<document/>");
    Files.writeString(new File(grp, "c.txt").toPath(), "not linked");
    this.ant.run("export.xml", "export");
    File out = new File(this.ant.work, "out");
    assertEquals("<document/>", Files.readString(new File(out, "b.psml").toPath()));
    assertEquals(Set.of("a.psml", "b.psml"), Set.of(out.list()), this.ant.log());
    assertArrayEquals(new String[0], new File(this.ant.data, ".loadingzone/admin/grp").list());
  }

  @Test
  void refusesAMissingOrDoubleSourceOrDepthAndIndexCompleteWithoutGroup() {
    assertTrue(fails("no-source").contains("One of src, srcuris or (context and group)"));
    assertTrue(fails("src-and-srcuris").contains("Only one of src or srcuris"));
    assertTrue(fails("srcuris-without-context").contains("Context must be specified"));
    assertTrue(fails("depth-twice").contains("cannot be specified twice"));
    assertTrue(fails("indexcomplete-without-group").contains("Group must be specified"));
  }

  @Test
  void aFailedExportFailsTheBuildOnlyWithFailOnError() throws Exception {
    assertTrue(fails("unknown-src", "fail", "true").contains("Export failed: Unknown URI id 99"));
    this.ant.run("export.xml", "unknown-src", "fail", "false");
    assertTrue(this.ant.logged(Project.MSG_WARN, "Export failed: Unknown URI id 99"), this.ant.log());
    assertFalse(new File(this.ant.work, "out").exists());
  }

  private String fails(String target, String... properties) {
    return assertThrows(BuildException.class, () -> this.ant.run("export.xml", target, properties)).getMessage();
  }

}
