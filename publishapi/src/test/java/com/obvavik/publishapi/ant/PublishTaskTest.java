package com.obvavik.publishapi.ant;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

/**
 * The publish task, run from publish.xml.
 */
class PublishTaskTest extends AntTestCase {

  @Test
  void publishesAndLogsTheMessagesOfTheJob() throws Exception {
    this.ant.run("publish.xml", "publish");
    String asked = "type publish, project book, target pdf, group grp, uri 12, document type manual, log level debug";
    assertTrue(this.ant.logged(Project.MSG_INFO, "Asked to run " + asked), this.ant.log());
    assertTrue(this.ant.logged(Project.MSG_INFO, "parameter colour=blue"), this.ant.log());
    assertTrue(this.ant.logged(Project.MSG_INFO, "Completed " + asked), this.ant.log());
  }

  @Test
  void refusesAnIllegalTypeOrLevelOrAConfigWithoutUsername() {
    assertTrue(assertThrows(BuildException.class, () -> this.ant.run("publish.xml", "illegal-type"))
        .getMessage().contains("Illegal type print"));
    assertTrue(assertThrows(BuildException.class, () -> this.ant.run("publish.xml", "illegal-level"))
        .getMessage().contains("Illegal level loud"));
    assertTrue(assertThrows(BuildException.class, () -> this.ant.run("publish.xml", "no-username"))
        .getMessage().contains("no username"));
  }

}
