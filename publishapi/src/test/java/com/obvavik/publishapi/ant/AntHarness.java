package com.obvavik.publishapi.ant;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import stubs.ObvavikServer;

/**
 * Runs targets of the build files under src/test/resources in-process through Ant, the way a user
 * runs them, against an ObvavikServer stand-in on a temporary data folder.
 *
 * <p>The build files get <i>ps.config.default.*</i> pointing at the server, <i>basedir</i> as
 * the temporary working folder and <i>resources</i> as the folder of the build files.
 */
final class AntHarness implements AutoCloseable {

  static final String USERNAME = "admin";
  static final String PASSWORD = "secret";

  /** The data folder of the server: a folder per group, and .loadingzone */
  final File data;

  /** The base folder of the build */
  final File work;

  /** Every message logged during the builds */
  final List<BuildEvent> events = new ArrayList<>();

  private final ObvavikServer server;

  AntHarness(File tmp) throws Exception {
    this.data = new File(tmp, "data");
    this.work = new File(tmp, "work");
    this.data.mkdirs();
    this.work.mkdirs();
    this.server = new ObvavikServer(0, this.data, USERNAME, PASSWORD);
    this.server.start();
  }

  /**
   * Runs a target of a build file.
   *
   * @param buildFile  the name of the build file under src/test/resources
   * @param target     the target to run
   * @param properties more properties, as name and value pairs
   * @throws org.apache.tools.ant.BuildException if the build fails
   */
  void run(String buildFile, String target, String... properties) throws URISyntaxException {
    File file = new File(AntHarness.class.getResource("/" + buildFile).toURI());
    Project project = new Project();
    project.setUserProperty("basedir", this.work.getAbsolutePath());
    project.setUserProperty("resources", file.getParent());
    project.setUserProperty("data", this.data.getAbsolutePath());
    project.setUserProperty("ps.config.default.host", "localhost");
    project.setUserProperty("ps.config.default.port", String.valueOf(this.server.getPort()));
    project.setUserProperty("ps.config.default.scheme", "http");
    project.setUserProperty("ps.config.default.site.prefix", "/ps");
    project.setUserProperty("ps.config.default.username", USERNAME);
    project.setUserProperty("ps.config.default.password", PASSWORD);
    for (int i = 0; i + 1 < properties.length; i += 2) {
      project.setUserProperty(properties[i], properties[i + 1]);
    }
    project.addBuildListener(new BuildListener() {
      @Override public void messageLogged(BuildEvent event) { events.add(event); }
      @Override public void buildStarted(BuildEvent event) { }
      @Override public void buildFinished(BuildEvent event) { }
      @Override public void targetStarted(BuildEvent event) { }
      @Override public void targetFinished(BuildEvent event) { }
      @Override public void taskStarted(BuildEvent event) { }
      @Override public void taskFinished(BuildEvent event) { }
    });
    project.init();
    ProjectHelper.configureProject(project, file);
    project.executeTarget(target);
  }

  /**
   * @return whether a message containing the text was logged at the priority
   */
  boolean logged(int priority, String text) {
    return this.events.stream().anyMatch(e -> e.getPriority() == priority && e.getMessage().contains(text));
  }

  /**
   * @return all the messages logged, a line each
   */
  String log() {
    StringBuilder log = new StringBuilder();
    this.events.forEach(e -> log.append(e.getPriority()).append(' ').append(e.getMessage()).append('\n'));
    return log.toString();
  }

  @Override
  public void close() {
    this.server.stop();
  }

}
