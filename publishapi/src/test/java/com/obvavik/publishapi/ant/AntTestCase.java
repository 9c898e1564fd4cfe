package com.obvavik.publishapi.ant;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests of the tasks: each test gets an AntHarness on a temporary folder.
 */
abstract class AntTestCase {

  @TempDir
  File tmp;

  AntHarness ant;

  @BeforeEach
  void start() throws Exception {
    this.ant = new AntHarness(this.tmp);
  }

  @AfterEach
  void stop() {
    this.ant.close();
  }

}
