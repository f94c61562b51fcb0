/*
 * Registers a coverage plugin that creates a settings extension and an aggregate report task.
 * After the project is evaluated, it copies the extension's exclusions and subproject filter onto
 * the task. It then points the task at the src and gsrc folders and build/classes outputs of the
 * filtered projects, plus every .exec file under the root directory.
 */
package com.elnovio.gradle.ci

import com.elnovio.gradle.ci.extension.JacocoRootReportExtention
import com.elnovio.gradle.ci.test.JacocoRootReportTask

import org.gradle.api.Plugin
import org.gradle.api.Project

class JacocoRootReportPlugin implements Plugin<Project> {

  public static final String NAME = 'com.elnovio.jacoco-root-report'
  public static final String JACOCO_ROOT_REPORT_TASK_NAME = 'jacocoRootReport'
  public static final String JACOCO_ROOT_REPORT_EXTENSION_NAME = 'jacocoRootReportExt'

  @Override
  void apply(Project project) {
    project.logger.info("applying '$NAME' to $project")

    JacocoRootReportExtention jacocoRootReportExt = project.extensions.
        create(JACOCO_ROOT_REPORT_EXTENSION_NAME, JacocoRootReportExtention, project)

    JacocoRootReportTask jacocoRootReportTask = project.task(
        group: 'Acme',
        description: 'Create aggregate jacoco code coverage report which includes src/ and gsrc/ from all sub-projects',
        type: JacocoRootReportTask,
        JACOCO_ROOT_REPORT_TASK_NAME) as JacocoRootReportTask

    // Deferred so that values set on the extension later in the build script are seen.
    project.afterEvaluate {
      // Groovy truth skips null or empty values, so the task keeps its own settings; exclusions
      // are appended, not replaced.
      if (jacocoRootReportExt.excludedClassDirs) {
        jacocoRootReportTask.excludedClassDirs.addAll(jacocoRootReportExt.excludedClassDirs)
      }
      if (jacocoRootReportExt.subprojectFilter) {
        jacocoRootReportTask.subprojectFilter = jacocoRootReportExt.subprojectFilter
      }
      return project.tasks.getByName(JACOCO_ROOT_REPORT_TASK_NAME).configure {
        def all_projects = project.getRootProject().getAllprojects()

        // The filter runs over every project in the build, root included, not only this project's
        // children.
        def filteredProjects = all_projects.stream().filter(jacocoRootReportTask.subprojectFilter).collect({ it })
        sourceDirectories = (
            project.files(
              filteredProjects.stream().collect({
                "${it.projectDir}/src"
              }),
              filteredProjects.stream().collect({
               "${it.projectDir}/gsrc"
              }))
        )

        classDirectories = (
            project.files(
              filteredProjects.stream().collect({ it.fileTree(
                dir:'build/classes',
                excludes: jacocoRootReportTask.excludedClassDirs.collect({ it.toString()}))}
                ))
        )

        // Execution data ignores the subproject filter and takes all .exec files anywhere under
        // the root.
        executionData = (
            project.fileTree(dir: project.getRootDir().getAbsolutePath(), include: '**/*.exec')
        )

        reports {
          xml.enabled true
          csv.enabled false
          html.enabled true
        }
      }
    }
  }
}
