/*
 * Gradle plugin that prepares a project for running test suites. It ensures that two dependency
 * configurations exist, marks the junit one with an extra property and registers the suite-running
 * task in the Elnovio group.
 */
package com.elnovio.gradle.ci

import com.elnovio.gradle.ci.test.CustomerDistRunSuiteTask
import com.elnovio.gradle.ci.test.TestRunner

import org.gradle.api.Plugin
import org.gradle.api.Project

class CustomerDistTestPlugin implements Plugin<Project> {
  public static final String NAME = 'com.elnovio.customer-dist-test'
  /**
   * Reuses the name from TestRunner so both refer to the same task.
   */
  public static final String RUN_SUITE_TASK_NAME = TestRunner.RUN_SUITE_TASK_NAME
  public static final String WEBAPP_TEMPLATE_CONFIGURATION_NAME = 'webappTemplate'
  public static final String JUNIT_ANT_TASK_CONFIGURATION_NAME = 'junitAntTask'

  @Override
  void apply(Project project) {
    project.logger.info("applying '$NAME' to ${project}")

    // maybeCreate returns an existing configuration with this name instead of failing.
    project.configurations.maybeCreate WEBAPP_TEMPLATE_CONFIGURATION_NAME
    def junitConfig = project.configurations.maybeCreate JUNIT_ANT_TASK_CONFIGURATION_NAME
    // Sets an extra property managed to false on the junit configuration.
    junitConfig.ext.managed = false

    project.task(group: 'Elnovio', description: 'Run test suite', type: CustomerDistRunSuiteTask, RUN_SUITE_TASK_NAME)
  }
}
