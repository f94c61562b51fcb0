/*
 * Stand-in for the test harness's JUnit result formatter, which is not served: it writes Ant's
 * XML result file (TEST-<class>.xml) unchanged.
 */
package com.elnovio.testharness;

import org.apache.tools.ant.taskdefs.optional.junit.XMLJUnitResultFormatter;

public class GWJUnitResultFormatter extends XMLJUnitResultFormatter {
}
