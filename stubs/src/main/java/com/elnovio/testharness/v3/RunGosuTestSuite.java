/*
 * Stand-in for the test harness's generic suite runner, which is not served: it runs the JUnit
 * test class named by the system property gw.testharness.v3.test.fqn.
 */
package com.elnovio.testharness.v3;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;

public class RunGosuTestSuite {
  public static Test suite() throws ClassNotFoundException {
    return new JUnit4TestAdapter(Class.forName(System.getProperty("gw.testharness.v3.test.fqn")));
  }
}
