/*
 * Runs a JUnit test suite in a forked JVM through Ant's junit task, driven by the attributes of a
 * suite node and by many configuration fields set before the run. runTests picks classic or
 * cluster mode from the suite's launcher attribute and fills sysProperties through one of two
 * setup paths. Both paths share a common base and call runJUnitTask, which builds the JVM
 * arguments, defines and runs the junit task, and checks a failure property afterwards. Every
 * property passes through addSysProperty, which rejects a second non-null value for the same name,
 * so each instance should run only once.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil

import java.nio.file.Files

import org.apache.tools.ant.BuildEvent
import org.apache.tools.ant.BuildListener
import org.apache.tools.ant.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration

class TestRunner {

  /**
   * Supplies the logger, the Ant builder and the project; every print and the Ant run go through
   * it.
   */
  Task task
  File webappTemplate
  /**
   * Classpath used only to define the junit Ant task itself; the forked test JVM gets
   * classpathJarFile instead.
   */
  Configuration junitConfig
  static String RUN_SUITE_TASK_NAME = 'runSuite'
  static int RUNREMOTE_DEFAULT_MEMORY = 1024
  static int RUN_CUSTOMER_SUITE_DEFAULT_MEMORY = 2048
  static String GW_RESULT_FORMATTER = 'com.elnovio.testharness.GWJUnitResultFormatter'
  /**
   * Ant property that the junit task sets when any test fails or errors; runJUnitTask reads it
   * after the run.
   */
  static String FAIL_PROPERTY = 'testrunner.tests.failed'

  File classpathTxtFile
  File classpathJarFile
  int debugPort
  /**
   * Defaults to the build JVM's temp dir; it is passed on to the forked JVM as java.io.tmpdir.
   */
  File tmpDir = new File(System.getProperty('java.io.tmpdir'))
  /**
   * Computed once from the initial tmpDir, so assigning a new tmpDir later does not move
   * resultDir.
   */
  File resultDir = new File(tmpDir, 'results')
  File rootDir
  File scmTestDir
  String seleniumServer
  int seleniumPort
  String seleniumServerHost
  int seleniumServerPort
  String seleniumBrowser
  String seleniumBrowserHome
  boolean perfAnalyzer
  String perfResultsHome
  String perfResultsBaseFilename
  String perfResultsFormat
  int jConsolePort
  boolean preserveTmpDir = false
  boolean runTestsUsingCactus = false
  String gwAppEnv
  boolean runReleaseTests = false
  boolean runningInHarness = false
  int numberOfPartitions = 1
  int currentPartition = 0
  File supportFiles
  String multiAppRemoteUrl
  int gwPort
  String remoteAppVersion
  File oldDatabaseBackupDir
  boolean ignoreDatabaseAnnotation
  boolean enableJMX
  String remoteURL
  boolean skipReport
  String changelist = 'none'
  String testServerUser = 'none'
  boolean skipSetup = false
  int userSpecifiedMemory
  String includeOnlyTests
  int clusterMulticastPort
  int clusterMinPort = 8500
  /**
   * Evaluated at construction, giving 8600 by default; assigning clusterMinPort afterwards does
   * not shift this bound.
   */
  int clusterMaxPort = clusterMinPort + 100
  int clusterSrvStartupTimeout = 5
  /**
   * Seconds: 15 * 60 = 900.
   */
  int clusterSocketTimeout = 15 * 60
  boolean failOnTestFailure = true
  String appServer
  String gwApp
  String modeLocale
  String upgradediffSharedOutput
  String branch
  String buildServer
  boolean fixApiBreak = false
  String gosuTestFqn

  /**
   * A map of overriding system properties. The key is system property name, and the value is system property value. A
   * system property in this map overrides the system property with the same name in {@link TestRunner#sysProperties}.
   */
  Map<String, String> overridingSysProperties = [:]
  /**
   * Arguments for the JaCoCo java agent. When not set, the GW_COVERAGE environment variable is used instead.
   */
  String jacocoAgentArgs
  /**
   * A map of preset system properties.
   */
  Map<String, String> sysProperties = [:]
  /**
   * The suite node; its attributes (class, launcher, maxmem, verifyBytecode) configure the run.
   */
  Node suiteNode

  /**
   * Only the exact launcher value "cluster" selects cluster mode; a missing or different attribute
   * runs the suite classically.
   */
  void runTests() {
    if (suiteNode.@launcher == "cluster") {
      runTestsCluster()
    } else {
      runTestsClassic()
    }
  }

  private void runTestsClassic() {
    print("Running suite ${suiteNode.@class} as classic suite")
    if (preserveTmpDir) {
      print("The javax.servlet.context.tempdir will be preserved for debugging.")
    }
    setupSysPropertiesClassic()
    runJUnitTask()
  }

  private void runTestsCluster() {
    print("Running suite ${suiteNode.@class} as cluster suite")

    // A userSpecifiedMemory of 0 means "not given", so the suite's maxmem attribute is used, e.g.
    // maxmem="3072" with no user value gives 3072.
    def clusterNodeMaxMemory = userSpecifiedMemory == 0 ? Integer.parseInt(suiteNode.@maxmem) : userSpecifiedMemory
    // Set so buildJvmArgsForClassicSuite gives the local JVM the 1024 MB remote default, while the
    // cluster nodes receive clusterNodeMaxMemory through a system property.
    this.runTestsUsingCactus = true
    setupSysPropertiesCluster(clusterNodeMaxMemory)
    runJUnitTask()
  }

  void print(String text) {
    task.logger.lifecycle(text)
  }

  /**
   * Must run after setupSysPropertiesClassicAndCluster's shared properties, since both write into
   * the same map and a clash throws.
   */
  private void setupSysPropertiesClassic() {
    setupSysPropertiesClassicAndCluster()

    // webappTemplate must be set in classic mode; it is dereferenced here without a null check.
    addSysProperty("gw.webapp", webappTemplate.absolutePath)
    addSysProperty('apiBreakTest.fix', Boolean.toString(this.fixApiBreak))

    // An explicit buildServer wins; otherwise a TEAMCITY_VERSION environment variable or running
    // in the harness chooses it, else it stays null and the property is dropped.
    if (this.buildServer == null) {
      if (System.getenv('TEAMCITY_VERSION') != null) {
        this.buildServer = 'TeamCity'
      } else if (runningInHarness) {
        this.buildServer = 'ToolsHarness'
      }
    }

    addSysProperty("gw.tests.buildserver", buildServer)
    addSysProperty("server.running.tests.in.harness", Boolean.toString(runningInHarness))
    addSysProperty('java.net.preferIPv4Stack', 'true')
    addSysProperty('javax.servlet.context.tempdir.preserve', Boolean.toString(preserveTmpDir))
    addSysProperty('server.running.tests', 'true')
    addSysProperty('sun.java2d.d3d', 'false')
    addSysProperty('server.running.release.tests', Boolean.toString(runReleaseTests))
    addSysProperty("emma.enabled", "false")
    addSysProperty("split.num", Integer.toString(numberOfPartitions))
    addSysProperty("split.partition", Integer.toString(currentPartition))

    // The config-dir property is added only if the directory exists; the logging file is checked
    // separately below.
    def testRunner = new File("${tmpDir.absolutePath}/testrunner")
    if (testRunner.exists()) {
      addSysProperty('testrunner.logging.config.dir', testRunner.path)
    }
    def testLoggingProperties = new File(testRunner, 'logging.properties')
    if (testLoggingProperties.exists()) {
      addSysProperty('testrunner.logging.properties', testLoggingProperties.path)
    }

    addSysProperty('ignore.database.annotation', Boolean.toString(this.ignoreDatabaseAnnotation))

    // Forbid the loading of gosu jars.
    addSysProperty('gw.forbid.gosu.jars', 'true')

    if(this.runningInHarness){
      addSysProperty("gw.cfa.config.override", new File(rootDir, "config-override.xml").path)
      addSysProperty("gw.cfa.logging.dir", rootDir.path)
      def loggingProperties = new File(rootDir, "logging.properties")
      if(loggingProperties.exists()){
        addSysProperty("gw.cfa.logging.properties", loggingProperties.path)
      }
    }

    // Safe navigation yields null when no backup dir is set, and null values are filtered out
    // before the JVM is forked.
    addSysProperty("database.backup.root", this.oldDatabaseBackupDir?.absolutePath)

    if (multiAppRemoteUrl) {
      def offset = 2
      if (this.multiAppRemoteUrl.endsWith("/")) {
        offset++
      }
      def product = this.multiAppRemoteUrl.substring(this.multiAppRemoteUrl.length() - offset, this.multiAppRemoteUrl.length() - (offset - 2))
      addSysProperty("gw.multiapp.remote.app.$product", multiAppRemoteUrl)
      if (this.remoteAppVersion != null) {
        def versionPropertyName = "gw.multiapp.remote.app.${product}.version"
        print("Setting $versionPropertyName to ${this.remoteAppVersion}")
        addSysProperty(versionPropertyName, this.remoteAppVersion)
      }
    }

    // Only the value -1 suppresses the application URL property.
    if (this.gwPort != -1) {
      addSysProperty("gw.${gwApp}.url", "http://localhost:${this.gwPort}/${gwApp}")
    }

    addSysProperty("configenv.support.files", supportFiles?.absolutePath)
    addSysProperty('scmtesting.home', this.scmTestDir?.absolutePath)
    addSysProperty('mode.locale', modeLocale)
    addSysProperty('test.shared.output', upgradediffSharedOutput)
    addSysProperty("changelist", changelist)
    addSysProperty("branch", branch)

    if (enableJMX) {
      addSysProperty("com.sun.management.jmxremote", "")
      addSysProperty("com.sun.management.jmxremote.port", Integer.toString(jConsolePort))
      addSysProperty("com.sun.management.jmxremote.authenticate", "false")
      addSysProperty("com.sun.management.jmxremote.ssl", "false")
    }

    addSysProperty("selenium.server", seleniumServer)
    addSysProperty("selenium.server.host", seleniumServerHost)
    // A port of 0 becomes null so the property is omitted rather than passed as "0".
    addSysProperty("selenium.port", seleniumPort != 0? Integer.toString(seleniumPort) : null)
    addSysProperty("selenium.browser", seleniumBrowser)
    addSysProperty("selenium.browser.path", seleniumBrowserHome)

    addSysProperty("perf.analyzer", Boolean.toString(perfAnalyzer))
    addSysProperty("perf.results.home", perfResultsHome)
    addSysProperty("perf.results.filename.base", perfResultsBaseFilename)
    addSysProperty("perf.results.format", perfResultsFormat)

    // In classic mode this is true only if the caller set runTestsUsingCactus before running.
    if (runTestsUsingCactus) {
      addSysProperty('gw.remote.test', remoteURL)
      addSysProperty('gw.test.remote.suite.url', "${remoteURL}/NewTestServlet")
    }
    addSysProperty('gw.appserver', appServer)
    addSysProperty("gs.suite.tests", includeOnlyTests)
  }

  private void setupSysPropertiesCluster(int clusterNodeMaxMemory) {
    setupSysPropertiesClassicAndCluster()
    addSysProperty('gw.test.cluster.server.max.memory', Integer.toString(clusterNodeMaxMemory))
    addSysProperty('gw.test.cluster.server.startup.timeout', Integer.toString(clusterSrvStartupTimeout))
    addSysProperty('gw.test.cluster.socket.timeout', Integer.toString(clusterSocketTimeout))
  }

  /**
   * Properties needed in both modes; gwApp forms part of the env property's name, so a null gwApp
   * yields the name "gw.null.env".
   */
  private void setupSysPropertiesClassicAndCluster() {
    addSysProperty('java.awt.headless', 'true')
    addSysProperty('gw.test.cluster.min.port', Integer.toString(clusterMinPort))
    addSysProperty('gw.test.cluster.max.port', Integer.toString(clusterMaxPort))
    addSysProperty("java.io.tmpdir", tmpDir.absolutePath)
    addSysProperty("gw.devroot.dir", rootDir.absolutePath)
    addSysProperty('gw.test.cluster.multicast.port', Integer.toString(clusterMulticastPort))
    addSysProperty('gw.classpath.file', classpathTxtFile.absolutePath)
    addSysProperty('junit.results.dir', resultDir.absolutePath)

    addSysProperty("gw.${gwApp}.env", gwAppEnv)

    if(runningInHarness){
      addSysProperty("gw.cfa.database.config", new File(rootDir, "database-config.xml").path)
    }

    if (gosuTestFqn) {
      addSysProperty('gw.testharness.v3.test.fqn', gosuTestFqn)
    }
  }

  /**
   * A null value may always be written and may overwrite an existing entry; a non-null value is
   * rejected if the name already holds a non-null value, including values preset in sysProperties
   * by the caller.
   */
  private void addSysProperty(String name, String value) {
    if (value != null && sysProperties[name] != null) {
      throw new IllegalArgumentException("Value ${sysProperties[name]} is already set for variable ${name} while another value ${value} is attempted to be set")
    }
    sysProperties[name] = value
  }

  private void runJUnitTask() {
    // Null-valued entries are dropped, then overriding entries are applied last so they win over
    // both preset and computed values without passing through the duplicate check.
    def sysProps = sysProperties.findAll { it.value != null }
    sysProps.putAll(overridingSysProperties)

    if (Files.notExists(resultDir.toPath())) {
      Files.createDirectories(resultDir.toPath())
    }

    if (Files.notExists(tmpDir.toPath())) {
      Files.createDirectories(tmpDir.toPath())
    }

    print("Temp directory: ${tmpDir}")
    print("Result directory: ${resultDir}")
    print("System properties: ${sysProps}")

    def jvmArgs = buildJvmArgsForClassicSuite()

    def ant = createLoggableInfoAntBuilder(task)

    // Loads the CI properties file into the Ant project before the junit task runs.
    ant.property(file: CiUtil.getCiPropertiesFile(task.project))
    ant.taskdef(name: 'junit',
        classname: 'org.apache.tools.ant.taskdefs.optional.junit.JUnitTask',
        classpath: this.junitConfig.asPath)

    // The failure property lets the task finish every test and report instead of aborting, so
    // failure handling happens after the block.
    ant.junit(fork: true, showoutput: true, printsummary: true, failureproperty: FAIL_PROPERTY, tempdir: tmpDir) {
      jvmArgs.each { ant.jvmarg(value: it) }
      sysProps.each { ant.sysproperty(key: it.key, value: it.value) }
      ant.formatter(classname: GW_RESULT_FORMATTER, extension: ".xml")
      // One test entry: the suite class named on the node, with its XML report written to
      // resultDir by the result formatter.
      ant.test(name: suiteNode.@class, todir: resultDir)
      ant.classpath {
        ant.pathelement(path: classpathJarFile)
      }
    }

    print("junit results are in ${resultDir.absolutePath}")
    // With failOnTestFailure off, failures are only visible in the result files.
    if (failOnTestFailure && ant.properties.get(FAIL_PROPERTY) != null) {
      throw new Exception("One or more tests failed")
    }
  }

  private List<String> buildJvmArgsForClassicSuite() {
    // A missing verifyBytecode attribute defaults to "all", so bytecode verification stays on
    // unless the suite says otherwise.
    def verifyBytecode = suiteNode.@verifyBytecode ?: 'all'
    def jvmArgs = ['-server', '-ea', "-Xverify:${verifyBytecode}", '-XX:+HeapDumpOnOutOfMemoryError']

    // An explicit jacocoAgentArgs takes precedence over GW_COVERAGE; an empty or missing value
    // adds no agent argument.
    def coverageArg = jacocoAgentArgs ?: System.getenv('GW_COVERAGE')
    if (coverageArg) {
      jvmArgs.add(coverageArg)
    }
    print("Code Coverage GW_COVERAGE environment JVM argument=[${coverageArg}]")

    // Generational sizing flags are added for every VM whose name lacks "jrockit"; compressed oops
    // only when os.arch is exactly amd64 or x64.
    if (!System.getProperty("java.vm.name").toLowerCase().contains("jrockit")) {
      jvmArgs.add('-XX:SurvivorRatio=100')
      jvmArgs.add('-XX:NewRatio=4')
      if (System.getProperty('os.arch').equals('amd64') || System.getProperty('os.arch').equals('x64')) {
        jvmArgs.add('-XX:+UseCompressedOops')
      }
    }

    // Initial and maximum heap are set to the same value, e.g. maxmem="2048" with no user value
    // gives -Xms2048m -Xmx2048m.
    int realMemory = 0
    if (runTestsUsingCactus) {
      realMemory = RUNREMOTE_DEFAULT_MEMORY
    } else {
      realMemory = (userSpecifiedMemory == 0) ? Integer.valueOf(suiteNode.@maxmem) : userSpecifiedMemory
    }

    jvmArgs << "-Xms${realMemory}m"
    jvmArgs << "-Xmx${realMemory}m"

    print("Using memory options -Xms${realMemory}m -Xmx${realMemory}m -Xverify:${verifyBytecode}")

    // suspend=y makes the forked JVM wait for a debugger before running any test.
    if (debugPort != 0) {
      print("The JVM will be suspended until you connect a debugger to port ${debugPort}.")
      jvmArgs << '-Xdebug'
      jvmArgs << "-Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=${debugPort}"
    }

    return jvmArgs
  }

  /**
   * When info logging is already on, Gradle's own Ant builder shows info messages, so it is
   * reused; otherwise a separate builder gets a listener that lifts only info-level messages to
   * lifecycle.
   */
  private static AntBuilder createLoggableInfoAntBuilder(Task task) {
    if (task.logger.infoEnabled) {
      return task.ant
    }
    def antBuilder = task.project.createAntBuilder()
    // Forward the ant builder's info messages to the lifecycle log
    antBuilder.project.addBuildListener(new BuildListener() {
      @Override
      void buildStarted(BuildEvent buildEvent) {
      }

      @Override
      void buildFinished(BuildEvent buildEvent) {
      }

      @Override
      void targetStarted(BuildEvent buildEvent) {
      }

      @Override
      void targetFinished(BuildEvent buildEvent) {
      }

      @Override
      void taskStarted(BuildEvent buildEvent) {
      }

      @Override
      void taskFinished(BuildEvent buildEvent) {
      }

      @Override
      void messageLogged(BuildEvent buildEvent) {
        // Other priorities are ignored here and left to the builder's default handling.
        if (buildEvent.priority != Project.MSG_INFO) {
          return
        }
        StringBuilder message = new StringBuilder()
        // Messages from a task are prefixed with its name, e.g. "[ant:junit] Running ...".
        if (buildEvent.task != null) {
          message.append('[ant:').append(buildEvent.task.taskName).append('] ')
        }
        message.append(buildEvent.message)
        if (buildEvent.exception != null) {
          task.logger.lifecycle(message.toString(), buildEvent.exception)
        } else {
          task.logger.lifecycle(message.toString())
        }
      }
    })
    return antBuilder
  }

}
