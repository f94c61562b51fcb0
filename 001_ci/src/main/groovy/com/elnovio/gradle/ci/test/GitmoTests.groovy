/*
 * Builds a configured TestRunner for a Gradle task and then runs tests through it. Each setting
 * comes either from the constructor arguments or from a project property read through
 * GitmoTestProperty. The constructor first checks that every required property is set and throws
 * InvalidUserCodeException if any is missing, so no runner is built from incomplete settings.
 * runTests only delegates to the runner built in the constructor.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil
import org.gradle.api.InvalidUserCodeException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration

class GitmoTests {
  /**
   * Assigned once in the constructor and used by runTests; nothing else in this class replaces it.
   */
  TestRunner runner

  /**
   * debugPort has a Groovy default argument of 0, so callers may omit it.
   */
  public GitmoTests(Task task,
                    File webappTemplate,
                    Configuration junitConfig,
                    Node suiteNode,
                    String gwApp,
                    File classpathTxtFile,
                    File classpathJarFile,
                    String jacocoAgentArgs,
                    int debugPort = 0) {
    def project = task.project
    // Validation runs before any property is read, so all missing required properties are reported
    // together in one exception rather than surfacing one at a time.
    verifyAllProperties(project)

    // Groovy named-argument construction sets each TestRunner property by name. runningInHarness,
    // skipReport and failOnTestFailure are hard-coded here and cannot be changed through project
    // properties. seleniumServerPort, gwPort, clusterMinPort and clusterMaxPort pass a second
    // argument to getValueAsInt (9200, -1, 8500, 8600), while the other integer settings pass only
    // the project.
    runner = new TestRunner(
        classpathTxtFile: classpathTxtFile,
        classpathJarFile: classpathJarFile,
        gwApp: gwApp,
        suiteNode: suiteNode,
        task: task,
        webappTemplate: webappTemplate,
        junitConfig: junitConfig,

        tmpDir: GitmoTestProperty.TmpHome.getValueAsFile(project),
        debugPort: debugPort,
        resultDir: GitmoTestProperty.JunitResults.getValueAsFile(project),
        rootDir: GitmoTestProperty.ConfigenvDir.getValueAsFile(project),
        scmTestDir: GitmoTestProperty.ScmTestingDir.getValueAsFile(project),
        seleniumServer: GitmoTestProperty.SeleniumServer.getValue(project),
        seleniumPort: GitmoTestProperty.SeleniumPort.getValueAsInt(project),
        seleniumServerHost: GitmoTestProperty.SeleniumServerHost.getValue(project),
        seleniumServerPort: GitmoTestProperty.SeleniumServerPort.getValueAsInt(project, 9200),
        seleniumBrowser: GitmoTestProperty.SeleniumBrowser.getValue(project),
        seleniumBrowserHome: GitmoTestProperty.SeleniumBrowserHome.getValue(project),
        perfAnalyzer: GitmoTestProperty.PerfAnalyzer.isTrue(project),
        perfResultsHome: GitmoTestProperty.PerfResultsHome.getValue(project),
        perfResultsBaseFilename: GitmoTestProperty.PerfResultsBaseFilename.getValue(project),
        perfResultsFormat: GitmoTestProperty.PerfResultsFormat.getValue(project),
        preserveTmpDir: GitmoTestProperty.DebugPreserveTemp.isTrue(project),
        runTestsUsingCactus: GitmoTestProperty.RemoteEnabled.isTrue(project),
        gwAppEnv: GitmoTestProperty.DbEnv.getValue(project),
        runReleaseTests: GitmoTestProperty.RunningReleaseTests.isTrue(project),
        runningInHarness: true,
        numberOfPartitions: GitmoTestProperty.SplitTotal.getValueAsInt(project),
        currentPartition: GitmoTestProperty.SplitCurrent.getValueAsInt(project),
        supportFiles: CiUtil.testFilesDir(project),
        multiAppRemoteUrl: GitmoTestProperty.IntegrationRemoteURL.getValue(project),
        remoteAppVersion: GitmoTestProperty.IntegrationRemoteVersion.getValue(project),
        gwPort: GitmoTestProperty.GwPort.getValueAsInt(project, -1),
        oldDatabaseBackupDir: GitmoTestProperty.DbBackupDir.getValueAsFile(project),
        ignoreDatabaseAnnotation: GitmoTestProperty.IgnoreDatabaseAnnotation.isTrue(project),
        enableJMX: GitmoTestProperty.EnableJMX.isTrue(project),
        remoteURL: GitmoTestProperty.RemoteURL.getValue(project),
        skipReport: true,
        changelist: GitmoTestProperty.Changelist.getValue(project),
        testServerUser: GitmoTestProperty.TestServerUser.getValue(project),
        userSpecifiedMemory: GitmoTestProperty.Memory.getValueAsInt(project),
        clusterMulticastPort: GitmoTestProperty.ClusterMulticastPort.getValueAsInt(project),
        clusterMinPort: GitmoTestProperty.ClusterMinPort.getValueAsInt(project, 8500),
        clusterMaxPort: GitmoTestProperty.ClusterMaxPort.getValueAsInt(project, 8600),
        modeLocale: GitmoTestProperty.ModeLocale.getValue(project),
        appServer: GitmoTestProperty.AppServer.getValue(project),
        failOnTestFailure: false,
        buildServer: GitmoTestProperty.BuildServer.getValue(project),
        includeOnlyTests: GitmoTestProperty.IncludeOnlyTests.getValue(project),
        upgradediffSharedOutput: GitmoTestProperty.UpgradediffSharedOutput.getValue(project),
        branch: GitmoTestProperty.Branch.getValue(project),
        jacocoAgentArgs: jacocoAgentArgs
    )
  }

  public void runTests() {
    runner.runTests()
  }
  
  /**
   * Combines the per-property errors for every GitmoTestProperty value with a separate check on
   * the test files directory. An empty buffer means validation passed. Otherwise every collected
   * line is thrown in a single exception that ends with "Cannot continue".
   */
  private static void verifyAllProperties(Project project) {
    def buffer = collectPropertyErrors(Arrays.asList(GitmoTestProperty.values()), project)
    // Relies on Groovy truth, so a null result from testFilesDir counts as not set.
    if (!CiUtil.testFilesDir(project)) {
      buffer.append("Property ${CiUtil.TEST_FILES_ROOT_PROPERTY} is required but not set.\n")
    }
    if (buffer.length() > 0) {
      throw new InvalidUserCodeException(buffer.toString() + "Cannot continue")
    }
  }

  /**
   * Accepts any collection of PropertyBase, not only GitmoTestProperty values. It adds one
   * newline-terminated line for each property that is required and not set for the project. An
   * empty collection, or one with all required properties set, returns an empty builder. The
   * builder is returned so the caller can append further errors.
   */
  static StringBuilder collectPropertyErrors(Collection<? extends PropertyBase> props, Project project) {
    def buffer = new StringBuilder()
    props.each {
      if (it.required && !it.isSet(project)) {
        buffer.append("Property ${it.name} is required but not set.\n")
      }
    }
    return buffer
  }
}
