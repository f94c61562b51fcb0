/*
 * The -D properties of a developer's runSuite run, read by RunSuiteTask, DevTests and
 * CustomerDistTests. ThId and Suite are the primary ones: one of them selects the suite.
 */
package com.elnovio.gradle.ci.test

/**
 * Each constant pairs a -D property name with its help text; DbEnv uses 'env', the same name as
 * CustomerDistTestProperty.Env and GitmoTestProperty.DbEnv, and Memory, ResultDir and TmpDir reuse
 * the customer enum's names.
 */
enum DevTestProperty implements PropertyBase {
  ThId('thid', 'the TH suite id in suites.xml, e.g. plnew', true),
  Suite('suite', 'the fully qualified class of a suite in suites.xml', true),
  /**
   * SplitTotal and SplitCurrent only make sense together: split.num gives the partition count and
   * split.partition picks one of them.
   */
  SplitTotal('split.num', 'the number of partitions the suite is split into (with split.partition)'),
  SplitCurrent('split.partition', 'the partition to run (with split.num)'),
  DbEnv('env', 'the database environment of the application'),
  FixApiBreak('apiBreakTest.fix', 'true to fix API break tests'),
  SkipSetup('skip.setup', 'true to skip the test setup'),
  Tests('tests', 'only run these tests of the suite'),
  UpgradediffSharedOutput('test.shared.output', 'the shared output of upgrade diff tests'),
  Branch('branch', 'the branch under test'),
  GwPort('gw.port', 'the port of the running application, -1 for none'),
  RemoteURL('remote.url', 'run the tests remotely against this URL'),
  MultiAppRemoteURL('multiapp.remote.url', 'the URL of the other application of a multi-app test'),
  ModeLocale('mode.locale', 'the locale mode'),
  Memory('memory', 'the test JVM memory in MB, overriding the suite maxmem'),
  ResultDir('result.dir', 'the directory of the JUnit results'),
  TmpDir('tmp.dir', 'the temp directory of the test JVM'),
  Changelist('changelist', 'the changelist under test'),
  DatabaseConfig('database.config', 'the database config file of the tests')

  /**
   * primary defaults to false, so only ThId and Suite, which pass true, are primary; TestJobsTest
   * expects the help to say exactly one of the primary properties must be set.
   */
  DevTestProperty(String name, String description, boolean primary = false) {
    this.name = name
    this.description = description
    this.primary = primary
  }
}
