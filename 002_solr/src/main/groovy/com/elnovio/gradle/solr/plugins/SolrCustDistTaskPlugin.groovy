/*
 * A Gradle plugin for customer distributions that borrows the task and extension names from
 * SolrDevTaskPlugin. It registers the packageSolr task and a CustDistSolrExtension named solr,
 * then hands the actual build to SolrCustDistTaskHelper when the task runs. Because the names
 * match, applying both plugins to one project makes Gradle reject the second task or extension.
 */
package com.elnovio.gradle.solr.plugins

import com.elnovio.gradle.solr.extensions.CustDistSolrExtension
import com.elnovio.gradle.solr.helpers.SolrCustDistTaskHelper
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Solr Customer Dist Task Plugin registers the task that regenerates the Solr zip file, configured through the [SolrDevTaskPlugin#SOLR_PLUGINS_EXTENSION] extension
 */
@SuppressWarnings("GroovyUnusedDeclaration")
class SolrCustDistTaskPlugin implements Plugin<Project> {

  public static final String NAME = 'com.elnovio.solr-cust-dist-task'

  @Override
  void apply(Project project) {
    project.logger.info("applying '${NAME}' to ${project}")

    def buildSolrCustDistTask = project.task([group: SolrDevTaskPlugin.TASK_GROUP_NAME, description: "Regenerate the Solr zip file."], SolrDevTaskPlugin.BUILD_SOLR_TASK_NAME)

    // The extension receives the project, so the helper can later use it with the project's
    // settings.
    project.extensions.create(SolrDevTaskPlugin.SOLR_PLUGINS_EXTENSION, CustDistSolrExtension, project)

    // The extension is read in doLast, so the values the build script sets on it are already in
    // place.
    buildSolrCustDistTask.doLast {
      SolrCustDistTaskHelper.buildCustDistSolr(project, project.extensions.getByType(CustDistSolrExtension.class))
    }
  }

}
