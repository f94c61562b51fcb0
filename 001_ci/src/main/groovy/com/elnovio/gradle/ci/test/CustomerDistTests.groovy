/*
 * Wraps a TestRunner set up for customer distribution tests. The constructor copies its arguments
 * and project properties into the runner. The environment comes from CustomerDistTestProperty.Env
 * and the other switches from DevTestProperty. It then applies optional memory, result and temp
 * directory overrides. runTests and getResultsDir both delegate to that runner, so all
 * configuration happens once, at construction.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil

import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration

class CustomerDistTests {

  TestRunner runner

  CustomerDistTests(Task task, File webappTemplate, Configuration junitConfig, Node suiteNode,
      String suiteClassName, String gwApp, File classpathTxtFile, File classpathJarFile,
      Map<String, String> additionalSystemProperties, int debugPort = 0) {
    def project = task.project
    runner = new TestRunner(
        classpathTxtFile: classpathTxtFile,
        classpathJarFile: classpathJarFile,
        gwApp: gwApp,
        gwAppEnv: CustomerDistTestProperty.Env.getValue(project),
        suiteNode: suiteNode,
        gosuTestFqn: suiteClassName,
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
        overridingSysProperties: additionalSystemProperties)

    // Falls back to the project root directory when CiUtil.testFilesDir yields null, so the runner
    // is still given a support files location.
    if (runner.supportFiles == null) {
      runner.supportFiles = project.rootDir
    }

    // Each override below is applied only when its property is set; otherwise the runner keeps the
    // value it was built with.
    if (CustomerDistTestProperty.Memory.isSet(project)) {
      runner.userSpecifiedMemory = CustomerDistTestProperty.Memory.getValueAsInt(project)
    }
    if (CustomerDistTestProperty.ResultDir.isSet(project)) {
      runner.resultDir = CustomerDistTestProperty.ResultDir.getValueAsFile(project)
    }
    if (CustomerDistTestProperty.TmpDir.isSet(project)) {
      runner.tmpDir = CustomerDistTestProperty.TmpDir.getValueAsFile(project)
    }

  }

  void runTests() {
    runner.runTests()
  }

  File getResultsDir() {
    return runner.resultDir
  }

}
