/*
 * Registers the Gradle plugin that adds two configurations and four tasks, and feeds JaCoCo agent
 * arguments into the suite-running task. The runSuite task depends on a plain helper task. That
 * task's doFirst action finds the JaCoCo agent artifact, takes jacocoagent.jar out of it and
 * stores a -javaagent string on the RunSuiteTask. When the project has no JaCoCo agent
 * configuration, the string is left unset and only an info message is logged.
 */
package com.elnovio.gradle.ci

import com.elnovio.gradle.ci.test.PrintSuitesTask
import com.elnovio.gradle.ci.test.RunSuiteTask
import com.elnovio.gradle.ci.test.TCPPortTestTask
import com.elnovio.gradle.ci.test.TestRunner

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.UnknownConfigurationException
import org.gradle.testing.jacoco.plugins.JacocoPlugin

import java.nio.file.Path
import java.nio.file.Paths

class TestPlugin implements Plugin<Project> {
  static final String NAME = 'com.elnovio.test'
  static final String RUN_SUITE_TASK_NAME = TestRunner.RUN_SUITE_TASK_NAME
  static final String PRINT_SUITES_TASK_NAME = 'printSuites'
  static final String WEBAPP_TEMPLATE_CONFIGURATION_NAME = 'webappTemplate'
  static final String JUNIT_ANT_TASK_CONFIGURATION_NAME = 'junitAntTask'
  static final String TCP_PORT_TEST_TASK_NAME = 'tcpPortTest'
  static final String CONFIGURE_JACOCO_AGENT_ARGS_TASK_NAME = 'configureJacocoAgentArgs'
  private static final String JACOCO_EXEC_DIR = 'jacoco.exec.dir'

  @Override
  void apply(Project project) {
    project.logger.info "applying '${NAME}' to ${project}"

    project.configurations.maybeCreate(WEBAPP_TEMPLATE_CONFIGURATION_NAME)

    def junitConfig = project.configurations.maybeCreate(JUNIT_ANT_TASK_CONFIGURATION_NAME)
    junitConfig.ext.managed = false

    DefaultTask configureJacocoAgentArgsTask = project.task(type: DefaultTask, CONFIGURE_JACOCO_AGENT_ARGS_TASK_NAME)

    // The dependency makes the helper task run first, so the agent arguments are set before
    // runSuite executes.
    RunSuiteTask task = project.task(
        group: 'Elnovio',
        description: 'Run test suite',
        type: RunSuiteTask,
        RUN_SUITE_TASK_NAME
    ).dependsOn(configureJacocoAgentArgsTask)

    project.task(
        group: 'Elnovio',
        description: 'Print suite IDs and other info',
        type: PrintSuitesTask,
        PRINT_SUITES_TASK_NAME
    )

    project.task(
        group: 'Elnovio',
        description: 'Test a TCP connection',
        type: TCPPortTestTask,
        TCP_PORT_TEST_TASK_NAME
    )

    // Doing this in doFirst delays the configuration lookup and archive scan until execution, so
    // builds that never run runSuite do not resolve the agent artifact.
    configureJacocoAgentArgsTask.doFirst {
      configureJacocoAgentArgs(project, task)
    }
  }

  private void configureJacocoAgentArgs(Project project, RunSuiteTask runSuiteTask) {
    try {
      // getSingleFile throws unless exactly one file whose absolute path contains 'jacoco' is left
      // after filtering.
      File jacocoAgent = project.configurations
          .getByName(JacocoPlugin.AGENT_CONFIGURATION_NAME)
          .filter { it.getAbsolutePath().contains('jacoco') }
          .getSingleFile()

      // The agent artifact is read as an archive, and only entries named jacocoagent.jar are kept.
      String jacocoAgentJarPath = project.zipTree(jacocoAgent)
          .filter { it.name == 'jacocoagent.jar' }
          .getAsPath()

      project.logger.info("JacocoAgentJarPath = " + jacocoAgentJarPath)

      // The jacoco.exec.dir system property overrides the output directory; otherwise the file
      // goes to the canonical build directory, for example build/runSuite.exec.
      Path destFile = Paths.get(
          System.getProperty(JACOCO_EXEC_DIR, project.getBuildDir().canonicalPath),
          'runSuite.exec')
      // append=true adds coverage from repeated runs to the same exec file instead of overwriting
      // it.
      runSuiteTask.jacocoAgentArgs =
          "-javaagent:${jacocoAgentJarPath}=destfile=${destFile.toString()},includes=*,excludes=,append=true"

    } catch (UnknownConfigurationException uce) {
      // Only a missing configuration is tolerated here; other failures, such as getSingleFile
      // finding no match or several, still fail the task.
      project.logger.info("In ${project}, ${uce.getMessage()} Jacoco agent is not applied to runSuite task.")
    }
  }
}
