package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.process.config.Param;
import com.obvavik.publishapi.publish.Publish;
import com.obvavik.publishapi.utils.ANTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jspecify.annotations.Nullable;

/**
 * Ant task that runs a publish job on the ObvaVik server and waits for it to complete, e.g.
 * <code>&lt;ps:publish groupname="mygroup" project="myproject" type="publish" target="html"/&gt;</code>.
 *
 * <p>The messages of the job go to the Ant log at the level of their type.
 */
public final class PublishTask extends Task {

  private @Nullable String groupname = null;
  private @Nullable String project = null;
  private @Nullable String type = null;
  private @Nullable String target = null;
  private @Nullable String loglevel = null;
  private @Nullable String uri = null;
  private @Nullable String documenttype = null;
  private int pollinginterval = 0;
  private String config = "default";
  private final List<Param> params = new ArrayList<>();

  public void setGroupname(String groupname) { this.groupname = groupname; }
  public void setProject(String project) { this.project = project; }

  /** @param type "import", "export", "preview", "publish" or "process" */
  public void setType(String type) { this.type = type; }
  public void setTarget(String target) { this.target = target; }

  /** @param loglevel "debug", "verbose", "info", "warn" or "error" */
  public void setLoglevel(String loglevel) { this.loglevel = loglevel; }
  public void setUri(String uri) { this.uri = uri; }
  public void setDocumenttype(String documenttype) { this.documenttype = documenttype; }

  /** @param ms The delay between two checks of the job, in milliseconds */
  public void setPollinginterval(int ms) { this.pollinginterval = ms; }
  public void setConfig(String config) { this.config = config; }

  /**
   * Add a new parameter, sent to the job
   *
   * @return a parameter
   */
  public Param createParam() {
    Param param = new Param();
    this.params.add(param);
    return param;
  }

  @Override
  public void execute() throws BuildException {
    if (this.groupname == null) throw new BuildException("Please specify a group name.");
    try {
      Publish publish = new Publish(ANTUtils.buildConfig(getProject(), this.config), this.groupname, this.project, this.type);
      publish.setLogLevel(this.loglevel);
      publish.setURI(this.uri);
      publish.setDocumentType(this.documenttype);
      publish.setPollingInterval(this.pollinginterval);
      for (Param p : this.params) {
        publish.setParameter(p.getName(), p.getValue());
      }
      // Ant's levels match the priorities of the message types: 0 error to 4 debug.
      publish.setLogger((message, msgType) -> log(message, msgType.getPriority()));
      publish.publish(this.target);
    } catch (ObvavikException | IllegalArgumentException ex) {
      throw new BuildException("Failed to publish: " + ex.getMessage(), ex);
    }
  }

}
