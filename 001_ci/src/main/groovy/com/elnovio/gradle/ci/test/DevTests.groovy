/*
 * Builds and runs a TestRunner for developer tests from a Gradle task and DevTestProperty values.
 * The constructor passes the arguments and properties into the runner. It then layers optional
 * settings on top: partitioning, memory, result and temp directories, a changelist, remote
 * execution and a database config system property. runTests only delegates, so the runner's setup
 * is fixed once the object exists.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil

import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration

class DevTests {

  TestRunner runner

  DevTests(Task task, File webappTemplate, Configuration junitConfig, Node suiteNode, String gwApp,
      File classpathTxtFile, File classpathJarFile, String jacocoAgentArgs, int debugPort = 0) {
    def project = task.project
    // The GwPort lookup is given -1 as its fallback when the property supplies no value.
    runner = new TestRunner(
        classpathTxtFile: classpathTxtFile,
        classpathJarFile: classpathJarFile,
        gwApp: gwApp,
        gwAppEnv: DevTestProperty.DbEnv.getValue(project),
        suiteNode: suiteNode,
        task: task,
        webappTemplate: webappTemplate,
        junitConfig: junitConfig,
        rootDir: project.rootDir,
        debugPort: debugPort,
        fixApiBreak: DevTestProperty.FixApiBreak.isTrue(project),
        skipSetup: DevTestProperty.SkipSetup.isTrue(project),
        includeOnlyTests: DevTestProperty.Tests.getValue(project),
        upgradediffSharedOutput: DevTestProperty.UpgradediffSharedOutput.getValue(project),
        branch: DevTestProperty.Branch.getValue(project),
        supportFiles: CiUtil.testFilesDir(project),
        gwPort: DevTestProperty.GwPort.getValueAsInt(project, -1),
        remoteURL: DevTestProperty.RemoteURL.getValue(project),
        multiAppRemoteUrl: DevTestProperty.MultiAppRemoteURL.getValue(project),
        jacocoAgentArgs: jacocoAgentArgs,
        modeLocale: DevTestProperty.ModeLocale.getValue(project))

    if (runner.supportFiles == null) {
      runner.supportFiles = project.rootDir
    }

    // Partitioning is applied only when both split properties are set; with just one, the
    // partition fields stay unchanged, so SplitTotal=4 alone has no effect.
    if (DevTestProperty.SplitTotal.isSet(project) && DevTestProperty.SplitCurrent.isSet(project)) {
      runner.numberOfPartitions = DevTestProperty.SplitTotal.getValueAsInt(project)
      runner.currentPartition = DevTestProperty.SplitCurrent.getValueAsInt(project)
    }
    if (DevTestProperty.Memory.isSet(project)) {
      runner.userSpecifiedMemory = DevTestProperty.Memory.getValueAsInt(project)
    }
    if (DevTestProperty.ResultDir.isSet(project)) {
      runner.resultDir = DevTestProperty.ResultDir.getValueAsFile(project)
    }
    if (DevTestProperty.TmpDir.isSet(project)) {
      runner.tmpDir = DevTestProperty.TmpDir.getValueAsFile(project)
    }
    if (DevTestProperty.Changelist.isSet(project)) {
      runner.changelist = DevTestProperty.Changelist.getValue(project)
    }

    // A set remote URL also switches the runner to Cactus-based execution, on top of the remoteURL
    // value passed at construction.
    if (DevTestProperty.RemoteURL.isSet(project)) {
      runner.runTestsUsingCactus = true
    }
    // Written after construction into the runner's overridingSysProperties map under the
    // gw.cfa.database.config key.
    if (DevTestProperty.DatabaseConfig.isSet(project)) {
      runner.overridingSysProperties['gw.cfa.database.config'] = DevTestProperty.DatabaseConfig.getValue(project)
    }
  }

  void runTests() {
    runner.runTests()
  }

}
