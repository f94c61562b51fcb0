/*
 * Passes only when server.running.tests is set to "true" and junit.results.dir is set to any
 * value.
 */
package ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SettingsTest {
  @Test
  public void runsInTheTestHarness() {
    assertEquals("true", System.getProperty("server.running.tests"));
    assertNotNull(System.getProperty("junit.results.dir"));
  }
}
