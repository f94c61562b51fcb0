/*
 * A Gradle plugin that sets up a project to build a Solr zip. It creates four dependency
 * configurations for Solr libraries and modules, a SolrExtension named solr and the packageSolr
 * task. When the task runs, it passes the project and the configured extension to
 * SolrDevTaskHelper. Other code looks these names up through the public constants, for example
 * Util when it finds the extension and SolrCustDistTaskPlugin when it reuses the names.
 */
package com.elnovio.gradle.solr.plugins

import com.elnovio.gradle.solr.extensions.SolrExtension
import com.elnovio.gradle.solr.helpers.SolrDevTaskHelper
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Solr Dev Task Plugin creates the Solr dependency configurations, the [SolrDevTaskPlugin#SOLR_PLUGINS_EXTENSION] extension and the task that builds the Solr zip file
 */
@SuppressWarnings("GroovyUnusedDeclaration")
class SolrDevTaskPlugin implements Plugin<Project> {
  public static final String NAME = 'com.elnovio.solr-dev-task'
  /**
   * This is the extension name that build scripts configure, shared with SolrCustDistTaskPlugin.
   */
  public static final String SOLR_PLUGINS_EXTENSION = "solr"
  public static final String SOLR_LIB_PHONE_NO_DEP_CONFIG_NAME = "solrLibPhoneNo"
  public static final String SOLR_LIB_DEP_CONFIG_NAME = "solrLib"
  public static final String SOLR_MODULE_DEPENDENCY_CONFIG_NAME = 'solrModuleDependency'
  public static final String SOLR_EXT_MODULE_DEPENDENCY_CONFIG_NAME = 'solrExtModuleDependency'
  public static final String BUILD_SOLR_TASK_NAME = "packageSolr"

  /**
   * Both Solr plugins put their task in this group.
   */
  public static final String TASK_GROUP_NAME = 'Elnovio'

  @Override
  void apply(Project project) {
    project.logger.info("applying '${NAME}' to ${project}")

    // maybeCreate returns an existing configuration of the same name, so a build script that
    // declares these first does not cause a failure.
    def solrPhoneNoDepConfig = project.configurations.maybeCreate(SOLR_LIB_PHONE_NO_DEP_CONFIG_NAME)
    def solrLibDepConfig = project.configurations.maybeCreate(SOLR_LIB_DEP_CONFIG_NAME)
    def solrModuleDependencyConfig = project.configurations.maybeCreate(SOLR_MODULE_DEPENDENCY_CONFIG_NAME)
    def solrExtModuleDependencyConfig = project.configurations.maybeCreate(SOLR_EXT_MODULE_DEPENDENCY_CONFIG_NAME)

    // Listing configurations in dependsOn makes the task wait for whatever tasks build the files
    // in those configurations, such as the jars of project dependencies.
    def buildSolrTask = project.task([group: TASK_GROUP_NAME, description: "Build the Solr zip file.", dependsOn: [solrPhoneNoDepConfig, solrLibDepConfig, solrModuleDependencyConfig, solrExtModuleDependencyConfig]], BUILD_SOLR_TASK_NAME)

    project.extensions.create(SOLR_PLUGINS_EXTENSION, SolrExtension, project)

    // The build runs in doLast, so the extension is read only after configuration has finished.
    buildSolrTask.doLast {
      SolrDevTaskHelper.buildSolr(project, project.extensions.getByType(SolrExtension.class))
    }
  }

}
