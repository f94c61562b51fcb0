/*
 * Resolves CI settings for a Gradle build by checking JVM system properties first and then
 * testing.properties in the root project. That file is loaded once a build into a shared singleton.
 * Callers use the settings to detect a CI run, locate the test-files and config-environment
 * directories, add CI system properties to JavaExec tasks and find suites.xml.
 */
package com.elnovio.gradle.ci

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.api.tasks.JavaExec

class CiUtil {
  static final String TESTING_PROPERTIES_FILE = 'testing.properties'
  static final String SUITES_XML_FILE = 'suites.xml'
  static final String CONFIG_ROOT_PROPERTY = 'matrix.configenv.home'
  static final String TEST_FILES_ROOT_PROPERTY = 'matrix.testfiles.home'
  static final String RUNNING_IN_CI_PROPERTY = 'server.running.tests.in.harness'

  /**
   * Shared across all projects of a build, so the first project to ask decides which properties
   * file gets loaded.
   */
  private static CiUtil instance
  private final Properties ciProperties

  private CiUtil(Project project) {
    ciProperties = new Properties()
    def propFile = getCiPropertiesFile(project)
    // A missing file, or a path that is a directory, leaves the properties empty, so every lookup
    // falls back to its default.
    if (propFile.isFile()) {
      propFile.withReader {
        ciProperties.load(it)
      }
    }
  }

  static File getCiPropertiesFile(Project project) {
    project.rootProject.file(TESTING_PROPERTIES_FILE)
  }

  private static synchronized CiUtil getInstance(Project project) {
    if (instance == null) {
      instance = new CiUtil(project)
      // A daemon runs later builds in this JVM: each of them reads the file afresh.
      project.gradle.buildFinished { clearInstance() }
    }
    instance
  }

  @VisibleForTesting
  static synchronized clearInstance() {
    instance = null
  }

  // System properties take precedence over the CI properties file
  private static String getCiProperty(Project project, String name, String defaultValue = null) {
    // Elvis treats an empty string as unset, so an empty system property falls through to the file
    // value, and an empty file value falls through to the default.
    System.getProperty(name) ?: getInstance(project).ciProperties.getProperty(name) ?: defaultValue
  }

  static boolean isRunningInCi(Project project) {
    // Only the value "true", in any letter case, counts as running in CI. An unset property or any
    // other text gives false.
    getCiProperty(project, RUNNING_IN_CI_PROPERTY, 'false').equalsIgnoreCase 'true'
  }

  private static File configEnvDir(Project project) {
    def path = getCiProperty(project, CONFIG_ROOT_PROPERTY)
    // Only CI mode asks for this directory, and there it is required.
    if (!path) {
      throw new InvalidUserDataException("Property ${CONFIG_ROOT_PROPERTY} is required but not set.")
    }
    new File(path)
  }

  static File testFilesDir(Project project) {
    def path = getCiProperty(project, TEST_FILES_ROOT_PROPERTY)
    if (!path) {
      return null
    }
    new File(path)
  }

  static void addCiOverridesIfRequired(JavaExec task) {
    if (isRunningInCi(task.project)) {
      // All entries are built from the config-environment directory, as absolute paths.
      def ciSysProperties = ['gw.cfa.config.override': new File(configEnvDir(task.project), 'config-override.xml').absolutePath,
                             'gw.cfa.database.config' : new File(configEnvDir(task.project), 'database-config.xml').absolutePath,
                             'gw.cfa.logging.dir'     : configEnvDir(task.project).absolutePath,]
      def loggingProperties = new File(configEnvDir(task.project), 'logging.properties')
      // The logging properties entry is added only when that file exists in the config-environment
      // directory.
      if (loggingProperties.exists()) {
        ciSysProperties.put 'gw.cfa.logging.properties', loggingProperties.absolutePath
      }
      task.logger.lifecycle("Additional CI system properties for ${task.name} task: $ciSysProperties")
      task.systemProperties.putAll ciSysProperties
    }
  }

  static File getSuitesXml(Project project) {
    def file = project.rootProject.file(SUITES_XML_FILE)
    // Fails the build when suites.xml is absent or is not a regular file.
    if (!file.isFile()) {
      throw new InvalidUserDataException("Could not find ${file}")
    }
    file
  }
}
