/*
 * The -D properties of a customer distribution's runSuite run, read by CustomerDistRunSuiteTask
 * and CustomerDistTests. Suite, the primary one, names the suite class.
 */
package com.elnovio.gradle.ci.test

enum CustomerDistTestProperty implements PropertyBase {
  Suite('suite', 'the fully qualified class of the test suite to run', true),
  Env('env', 'the environment of the application'),
  Memory('memory', 'the test JVM memory in MB'),
  ResultDir('result.dir', 'the directory of the JUnit results'),
  TmpDir('tmp.dir', 'the temp directory of the test JVM')

  CustomerDistTestProperty(String name, String description, boolean primary = false) {
    this.name = name
    this.description = description
    this.primary = primary
  }
}
