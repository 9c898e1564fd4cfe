package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

/**
 * The download, download-xrefs and http tasks, run from download.xml.
 */
class DownloadTaskTest extends AntTestCase {

  @Test
  void downloadsAFileAFolderAndPaths() throws Exception {
    this.ant.run("download.xml", "download");
    String one = read("download/a/one.psml");
    assertEquals(one, read(file("file/one.psml")));
    // the folder keeps its sub-folders, filtered relative to the folder
    assertEquals(one, read(file("folder/a/one.psml")));
    assertTrue(file("folder/a/b/three.psml").isFile());
    assertTrue(file("folder/notes.txt").isFile());
    assertFalse(file("folder/top.psml").exists());
    assertFalse(file("folder/a/b/pic.png").exists());
    String uris = read(file("folder.xml"));
    assertTrue(uris.startsWith("<uris><uri "));
    assertTrue(uris.contains("relativepath=\"a/b/three.psml\""));
    assertTrue(file("paths/ps/docs/top.psml").isFile());
    assertEquals(read("download/notes.txt"), read(file("paths/ps/docs/notes.txt")));
    // a file not on the server, and a nested parameter reaching the request (a wrong password)
    assertTrue(this.ant.logged(Project.MSG_ERR, "/ps/docs/missing.psml"));
    // the password goes in a header, not in the URL that the error shows
    assertTrue(this.ant.events.stream().noneMatch(e -> e.getMessage().contains("missing.psml?")
        && e.getMessage().contains("password=")), this.ant.log());
    assertFalse(file("missing/missing.psml").exists());
    assertTrue(this.ant.logged(Project.MSG_ERR, "Invalid or missing credentials"));
    assertFalse(file("param/two.psml").exists());
    assertThrows(BuildException.class, () -> this.ant.run("download.xml", "download-nopath"));
  }

  @Test
  void downloadsXRefsByPathAndByURIID() throws Exception {
    this.ant.run("download.xml", "xrefs-path");
    String uris = read(file("path.xml"));
    assertTrue(uris.contains("<reversexref "));
    assertTrue(file("xrefs/ps/docs/a/one.psml").isFile());
    assertTrue(file("xrefs/ps/docs/other.psml").isFile());
    assertFalse(file("xrefs/ps/docs/notes.txt").exists());
    assertFalse(file("xrefs/ps/docs/two.psml").exists());
    Matcher main = Pattern.compile("<uris main-uri=\"(\\d+)\">").matcher(uris);
    assertTrue(main.find());
    File top = file("xrefs/ps/docs/top.psml");
    Files.writeString(top.toPath(), "local");
    this.ant.run("download.xml", "xrefs-id", "id", main.group(1));
    assertTrue(this.ant.logged(Project.MSG_ERR, "Existing local file"));
    assertEquals("local", read(top));
    assertTrue(file("xrefs/ps/docs/two.psml").isFile());
    assertTrue(assertThrows(BuildException.class, () -> this.ant.run("download.xml", "xrefs-id", "id", "abc"))
        .getMessage().contains("Invalid URI ID: abc"));
    assertFalse(read(file("id.xml")).contains("decodedpath=\"/ps/docs/a/one.psml\""));
    this.ant.run("download.xml", "xrefs-path", "existing", "ignore");
    assertEquals("local", read(top));
    this.ant.run("download.xml", "xrefs-path");
    assertEquals(read("download/top.psml"), read(top));
    this.ant.run("download.xml", "xrefs-docid");
    assertTrue(read(file("docid.xml")).contains("docid=\"x.xml\""));
    assertThrows(BuildException.class, () -> this.ant.run("download.xml", "xrefs-errors"));
    assertTrue(this.ant.logged(Project.MSG_ERR, "Failed to download the path /ps/docs/missing.psml"));
  }

  @Test
  void getsAndPosts() throws Exception {
    this.ant.run("download.xml", "http-get");
    assertEquals(read("download/top.psml"), read(file("get.psml")));
    this.ant.run("download.xml", "http-post");
    assertEquals(read("download/top.psml"), read(new File(this.ant.data, ".loadingzone/admin/docs/in/top.psml")));
    BuildException wrong = assertThrows(BuildException.class,
        () -> this.ant.run("download.xml", "http-get", "password", "wrong"));
    assertTrue(wrong.getMessage().contains("Invalid HTTP Status: 401"));
    BuildException part = assertThrows(BuildException.class, () -> this.ant.run("download.xml", "http-get-part"));
    assertTrue(part.getMessage().contains("Cannot add a part if method is not POST"));
  }

  File file(String path) {
    return new File(this.ant.work, path);
  }

  static String read(String resource) throws Exception {
    return read(new File(DownloadTaskTest.class.getResource("/" + resource).toURI()));
  }

  static String read(File file) throws Exception {
    return Files.readString(file.toPath());
  }

}
