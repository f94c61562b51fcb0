/*
 * Runs CalculatorTest, then SettingsTest, as one JUnit suite, without BrokenTest.
 */
package ex;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({CalculatorTest.class, SettingsTest.class})
public class AllTests {
}
