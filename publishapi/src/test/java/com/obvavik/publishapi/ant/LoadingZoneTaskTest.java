package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The loading zone tasks (put, get and delete), run from loadingzone.xml.
 */
class LoadingZoneTaskTest extends AntTestCase {

  File zone;

  @BeforeEach
  void zone() {
    this.zone = new File(this.ant.data, ".loadingzone/admin/docs");
  }

  @Test
  void putsFilesetsIntoTheFolderOfTheZone() throws Exception {
    this.ant.run("loadingzone.xml", "put");
    assertEquals("B", read(new File(this.zone, "in/sub/b.txt")));
    assertEquals("C", read(new File(this.zone, "in/c.txt")));
    assertFalse(new File(this.zone, "in/a.txt").exists());
  }

  @Test
  void getsPathsWithAndWithoutSubFolders() throws Exception {
    zone("in/sub/b.txt", "B");
    zone("in/c.txt", "C");
    this.ant.run("loadingzone.xml", "get");
    assertEquals("B", read(new File(this.ant.work, "full/in/sub/b.txt")));
    assertEquals("B", read(new File(this.ant.work, "flat/b.txt")));
    assertEquals("C", read(new File(this.ant.work, "flat/c.txt")));
    assertTrue(this.ant.logged(Project.MSG_WARN, "Path in/ is ignored"), this.ant.log());
  }

  @Test
  void getFailsOrLogsAPathNotInTheZone() throws Exception {
    assertThrows(BuildException.class, () -> this.ant.run("loadingzone.xml", "get-missing", "fail", "true"));
    this.ant.run("loadingzone.xml", "get-missing", "fail", "false");
    assertTrue(this.ant.logged(Project.MSG_INFO, "Failed to download the path in/none.txt"), this.ant.log());
    assertFalse(new File(this.ant.work, "out/in/none.txt").exists());
  }

  @Test
  void deletesPathsAndLogsAMissingOne() throws Exception {
    zone("in/c.txt", "C");
    zone("in/d.txt", "D");
    zone("in/sub/b.txt", "B");
    this.ant.run("loadingzone.xml", "delete");
    assertFalse(new File(this.zone, "in/c.txt").exists());
    assertFalse(new File(this.zone, "in/d.txt").exists());
    assertEquals("B", read(new File(this.zone, "in/sub/b.txt")));
    assertTrue(this.ant.logged(Project.MSG_ERR, "Failed to delete the path in/none.txt"), this.ant.log());
    assertTrue(this.ant.logged(Project.MSG_WARN, "still running"), this.ant.log());
  }

  @Test
  void putRefusesNoGroupOrNoFileset() {
    assertEquals("Please specify a group name.",
        assertThrows(BuildException.class, () -> this.ant.run("loadingzone.xml", "no-group")).getMessage());
    assertTrue(assertThrows(BuildException.class, () -> this.ant.run("loadingzone.xml", "no-fileset"))
        .getMessage().startsWith("No target directory/files is specified."));
  }

  void zone(String path, String text) throws Exception {
    File file = new File(this.zone, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  static String read(File file) throws Exception {
    return Files.readString(file.toPath());
  }

}
