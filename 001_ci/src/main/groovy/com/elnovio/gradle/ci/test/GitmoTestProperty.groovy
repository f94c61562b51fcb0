/*
 * The properties that the test harness (GITMO) passes on when runSuite runs in CI, read by
 * RunSuiteTask and GitmoTests. The required ones must all be set.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil

/**
 * The constant names are Groovy-side only; the first argument is the property name that is read,
 * so SuiteName is looked up as matrix.suite.name. GwPort, Changelist, RemoteURL, Memory,
 * ModeLocale, Branch and the split pair use the same names as DevTestProperty.
 */
enum GitmoTestProperty implements PropertyBase {
  /**
   * For example, TestJobsTest sets matrix.suite.name=exbrokensuite to run the suite with id
   * exbroken, followed by "suite".
   */
  SuiteName('matrix.suite.name', 'the suite id followed by "suite"', true),
  TmpHome('matrix.tmp.home', 'the temp directory of the test JVM', true),
  JunitResults('matrix.junit.results', 'the directory of the JUnit results', true),
  /**
   * The name comes from the CiUtil constant rather than a literal, so this key always matches
   * whatever CiUtil uses for the config root.
   */
  ConfigenvDir(CiUtil.CONFIG_ROOT_PROPERTY, 'the config environment directory', true),
  ScmTestingDir('matrix.scmtesting.home', 'the SCM testing directory'),
  SeleniumServer('selenium.server', 'the Selenium server'),
  SeleniumPort('selenium.port', 'the Selenium port'),
  SeleniumServerHost('selenium.server.host', 'the Selenium server host'),
  SeleniumServerPort('selenium.server.port', 'the Selenium server port'),
  SeleniumBrowser('selenium.browser', 'the Selenium browser'),
  SeleniumBrowserHome('selenium.browser.path', 'the Selenium browser path'),
  PerfAnalyzer('perf.analyzer', 'true to run the performance analyzer'),
  PerfResultsHome('perf.results.home', 'the performance results directory'),
  PerfResultsBaseFilename('perf.results.filename.base', 'the base name of the performance results'),
  PerfResultsFormat('perf.results.format', 'the format of the performance results'),
  DebugPreserveTemp('debug.preserve.temp', 'true to keep the temp directory'),
  RemoteEnabled('remote.enabled', 'true to run the tests remotely'),
  DbEnv('env', 'the database environment of the application'),
  RunningReleaseTests('server.running.release.tests', 'true for release tests'),
  SplitTotal('split.num', 'the number of partitions'),
  SplitCurrent('split.partition', 'the partition to run'),
  IntegrationRemoteURL('integration.remote.url', 'the URL of the other application of a multi-app test'),
  IntegrationRemoteVersion('integration.remote.version', 'the version of the other application'),
  GwPort('gw.port', 'the port of the running application, -1 for none'),
  DbBackupDir('database.backup.root', 'the database backup directory'),
  IgnoreDatabaseAnnotation('ignore.database.annotation', 'true to ignore database annotations'),
  EnableJMX('enable.jmx', 'true to enable JMX'),
  RemoteURL('remote.url', 'the URL of the remote test server'),
  Changelist('changelist', 'the changelist under test'),
  TestServerUser('test.server.user', 'the user of the test server'),
  Memory('memory', 'the test JVM memory in MB'),
  ClusterMulticastPort('gw.test.cluster.multicast.port', 'the cluster multicast port'),
  ClusterMinPort('gw.test.cluster.min.port', 'the lowest cluster port'),
  ClusterMaxPort('gw.test.cluster.max.port', 'the highest cluster port'),
  ModeLocale('mode.locale', 'the locale mode'),
  AppServer('gw.appserver', 'the application server'),
  BuildServer('gw.tests.buildserver', 'the build server'),
  /**
   * IncludeOnlyTests reads 'tests', the same property as DevTestProperty.Tests.
   */
  IncludeOnlyTests('tests', 'only run these tests of the suite'),
  UpgradediffSharedOutput('test.shared.output', 'the shared output of upgrade diff tests'),
  Branch('branch', 'the branch under test')

  /**
   * required defaults to false, so only SuiteName, TmpHome, JunitResults and ConfigenvDir are
   * required. TestJobsTest shows a CI run missing two of them reports "Property ... is required
   * but not set." for each before failing.
   */
  GitmoTestProperty(String name, String description, boolean required = false) {
    this.name = name
    this.description = description
    this.required = required
  }
}
