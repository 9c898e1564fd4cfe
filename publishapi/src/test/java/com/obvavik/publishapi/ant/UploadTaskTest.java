package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

/**
 * The upload task, run from upload.xml.
 */
class UploadTaskTest extends AntTestCase {

  @Test
  void uploadsTwoFilesWithTheirDetails() throws Exception {
    this.ant.run("upload.xml", "upload");
    assertEquals("one", read("g/docs/b.txt"));
    assertEquals("<a/>", read("g/docs/a.xml"));
    String uris = Files.readString(new File(this.ant.work, "uris.xml").toPath());
    assertTrue(uris.contains("status=\"completed\""), uris);
    assertTrue(uris.contains("<labels>red,blue</labels><docid>b.txt</docid>"), uris);
    assertTrue(this.ant.logged(Project.MSG_WARN, "ids=1,2"), this.ant.log());
    assertTrue(this.ant.logged(Project.MSG_INFO, "Uploaded 2 file(s) into /ps/g/docs/"), this.ant.log());
    assertTrue(this.ant.logged(Project.MSG_INFO, "notify normal, subject New, content Hello; "
        + "workflow status Draft, priority High, assigned to bob"), this.ant.log());
  }

  @Test
  void refusesAnExistingFileUnlessOverwrite() throws Exception {
    write("g/docs/b.txt", "old");
    BuildException ex = assertThrows(BuildException.class, () -> this.ant.run("upload.xml", "upload"));
    assertTrue(ex.getMessage().contains("The file /ps/g/docs/b.txt already exists"), ex.getMessage());
    assertFalse(new File(this.ant.data, "g/docs/a.xml").exists());
    // without failOnError the build goes on: the task's logger logs the failed thread
    this.ant.events.clear();
    this.ant.run("upload.xml", "upload", "failonerror", "false");
    assertTrue(this.ant.logged(Project.MSG_ERR, "The file /ps/g/docs/b.txt already exists"), this.ant.log());
    assertTrue(this.ant.logged(Project.MSG_WARN, "ids="), this.ant.log());
    assertEquals("old", read("g/docs/b.txt"));
    this.ant.run("upload.xml", "upload", "overwrite", "true");
    assertEquals("one", read("g/docs/b.txt"));
  }

  @Test
  void failsWithTheServersWholeMessageAndNoPasswordInIt() throws Exception {
    // over 2048 bytes of three-byte characters: one of them straddles two reads of the response
    String folder = "../" + "\u20ac".repeat(700);
    BuildException ex = assertThrows(BuildException.class, () -> this.ant.run("upload.xml", "upload", "folder", folder));
    assertTrue(ex.getMessage().contains("Invalid folder " + folder), ex.getMessage());
    assertFalse(ex.getMessage().contains("password="), ex.getMessage());
  }

  @Test
  void unzipsAndSyncsTheFolder() throws Exception {
    write("g/docs/old.txt", "old");
    this.ant.run("upload.xml", "unzip");
    assertEquals("one", read("g/docs/b.txt"));
    assertEquals("<a/>", read("g/docs/a.xml"));
    assertFalse(new File(this.ant.data, "g/docs/old.txt").exists());
    assertFalse(new File(this.ant.data, "g/docs/pack.zip").exists());
    this.ant.run("upload.xml", "unzip", "deletezip", "false");
    assertTrue(new File(this.ant.data, "g/docs/pack.zip").exists());
  }

  @Test
  void keepsTheFirstOfSameNamedFiles() throws Exception {
    this.ant.run("upload.xml", "two-filesets");
    assertEquals("two", read("g/b.txt"));
    assertEquals("<a/>", read("g/a.xml"));
    assertTrue(this.ant.logged(Project.MSG_INFO, "one" + File.separator + "b.txt is ignored"), this.ant.log());
  }

  private String read(String path) throws Exception {
    return Files.readString(new File(this.ant.data, path).toPath());
  }

  private void write(String path, String text) throws Exception {
    File file = new File(this.ant.data, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

}
