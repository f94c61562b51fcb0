/*
 * Registers, on the root project only, an aggregate autobuild task whose dependencies are Zip
 * archives of a fake Maven repository, an optional platform directory and each additional module
 * directory, all written to one output directory. The directory Zip tasks are created in
 * afterEvaluate, once the autobuild extension has been configured. A gzip Tar task then takes over
 * those zips' copy rules and their dependencies rather than the zips themselves. After every
 * project is evaluated, a docker task builder receives the tar task and properties read from
 * branch.properties. A Copy task that renders a database config template is also registered.
 */
package com.elnovio.gradle.ci

import org.apache.tools.ant.filters.ReplaceTokens
import org.gradle.api.InvalidUserCodeException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.CopySpec
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Compression
import org.gradle.api.tasks.bundling.Tar
import org.gradle.api.tasks.bundling.Zip

/**
 * Gradle plugin that creates the autobuild tasks producing the zip and tar archives used by TeamCity.
 */
class AutobuildPlugin implements Plugin<Project> {
  public static final String NAME = 'com.elnovio.autobuild'
  public static final String AUTOBUILD_TASK_NAME = 'autobuild'
  public static final String AUTOBUILD_TAR_TASK_NAME = 'autobuildTar'
  public static final String AUTOBUILD_ZIP_TASK_NAME_PREFIX = 'autobuildZip'
  public static final String AUTOBUILD_ZIP_FAKE_M2_REPO_TASK_NAME = 'autobuildZipFakeM2Repo'
  public static final String AUTOBUILD_GENERATE_PROJECT_PROPERTIES_TASK_NAME = 'autobuildGenProjectProperties'
  public static final String CUSTOMER_BUILD_DIR_SYSTEM_PROPERTY = 'customerbuilds.dir'
  public static final String GEN_INTERNAL_MAVEN_REPO_FOR_CI_TASK_NAME = "genInternalMavenRepoForCi"
  public static final String COMPILE_TASK_NAME = 'compile'

  @Override
  void apply(Project project) {
    // A subproject has a non-null parent, so Groovy truth rejects every project but the root.
    if (project.parent) {
      // This plugin should be applied to the root project only
      throw new InvalidUserCodeException("$NAME plugin may be applied to the root project only.")
    }

    project.logger.info("applying '$NAME' to $project")

    // The extension is only read inside afterEvaluate and task actions, after build scripts have
    // had a chance to set its values.
    def ext = project.extensions.create('autobuild', AutobuildExtension, project)

    // closure building the dependency list of the Zip tasks
    def dependencyClosure = {
      [
        project.tasks[COMPILE_TASK_NAME],
        project.allprojects.collect { it.tasks.findByName(JavaPlugin.TEST_CLASSES_TASK_NAME) }.findAll { it != null },
        project.allprojects.collect { it.tasks.findByName(JavaPlugin.PROCESS_TEST_RESOURCES_TASK_NAME) }.findAll { it != null },
        project.allprojects.collect { it.tasks.findByName("generatePomFileForMavenJavaPublication") }.findAll { it != null }
      ]
    }

    def autoBuildTask = project.task(AUTOBUILD_TASK_NAME)
    // The system property wins; without it, a build directory of /w/build gives
    // /w/build/autobuild.
    def autobuildDir = new File(System.getProperty(CUSTOMER_BUILD_DIR_SYSTEM_PROPERTY, new File(project.buildDir, "autobuild").absolutePath))
    // The fake repository zip is added unconditionally, whatever the extension holds.
    autoBuildTask.dependsOn(createFakeM2RepoTasks(project, autobuildDir))

    def autobuildTarTask = project.task(AUTOBUILD_TAR_TASK_NAME, type: Tar) as Tar
    autobuildTarTask.configure {
      baseName = 'autobuild'
      compression = Compression.GZIP
      archiveName = "${baseName}.${extension}"
      destinationDir = new File(project.buildDir, 'docker')
    }

    project.afterEvaluate {
      // hasProperty is true for any -PincludeClassDirs value, including false.
      if (!project.hasProperty("includeClassDirs")) {
        // exclude class directories unless includeClassDirs is set
        ext.excludes = ext.excludes + [
          '**/build/classes/main/**',
          '**/build/classes/java/main/**',
          '**/build/classes/gosu/main/**',
        ]
      }

      // A null platformDir skips the platform zip and its properties-file task entirely.
      if (ext.platformDir) {
        autoBuildTask.dependsOn(createPlatformZipTasks(project, ext, autobuildDir, dependencyClosure))
      }

      autoBuildTask.dependsOn(createAdditionalModuleZipTasks(project, ext, autobuildDir, dependencyClosure))

      // get the autobuild dependencies after the additionalDir/platformDir Zip tasks have been added
      def autoBuildTaskDeps = autoBuildTask.taskDependencies.getDependencies(autoBuildTask)

      autobuildTarTask.configure {
        // depend on the dependencies of the zip tasks instead of the zip tasks themselves
        dependsOn = autoBuildTaskDeps.collect { dep -> dep instanceof Zip ? { dep.getDependsOn() } : dep }
        // zip tasks will be copied uncompressed to the tarball
        with(autoBuildTaskDeps.findAll { dep -> dep instanceof Zip } as CopySpec[])
      }
    }

    // projectsEvaluated fires after every afterEvaluate, so the builder sees a fully configured
    // tar task.
    project.gradle.projectsEvaluated {
      def autobuildDockerTaskBuilder = new AutobuildDockerTaskBuilder(
        project,
        autobuildTarTask,
        loadBranchProperties(project))
      autobuildDockerTaskBuilder.run()
    }
    addGenTeamCityDatabaseConfigTask(project)
  }

  static List<Zip> createAdditionalModuleZipTasks(Project project,
                                                  AutobuildExtension ext,
                                                  File autobuildDir,
                                                  Closure dependencyClosure) {
    // additionalDirs is a map whose key is the archive file name and whose value's name is a
    // directory under the root project.
    return ext.additionalDirs.collect {
      def dirName = it.value.name
      def zipName = it.key
      // dependsOn takes the closure itself, so Gradle resolves it lazily and finds tasks
      // registered in any project by graph-building time.
      def task = project.task(AutobuildPlugin.AUTOBUILD_ZIP_TASK_NAME_PREFIX + Util.hyphenToCamelCase(dirName), dependsOn: dependencyClosure, type: Zip) as Zip
      task.configure {
        // always re-run the task, even if the inputs and outputs did not change, no matter what.
        outputs.upToDateWhen { false }
        archiveName = zipName
        zip64 = true
        destinationDir = autobuildDir
        // '.' is the root project directory, so only the named subtree is zipped, minus the
        // exclude patterns.
        from('.') {
          include("${dirName}/**")
          exclude(ext.excludes)
        }
      }
    }
  }

  static Zip createPlatformZipTasks(Project project,
                                    AutobuildExtension ext,
                                    File autobuildDir,
                                    Closure dependencyClosure) {

    def versionPropertiesFile = new File(project.buildDir, "project-version.properties")
    def versionPropertiesGenTask = project.task(AUTOBUILD_GENERATE_PROJECT_PROPERTIES_TASK_NAME)
    // Runs at execution time, so versionProperties reflects its value when the task executes.
    versionPropertiesGenTask.doLast {
      def props = new Properties()
      props.putAll(ext.versionProperties)

      versionPropertiesFile.parentFile.mkdirs()
      versionPropertiesFile.withWriter { props.store(it, "versions") }
    }

    // The autobuild task depends on the zip tasks.
    def dirName = ext.platformDir.name
    def task = project.task(AUTOBUILD_ZIP_TASK_NAME_PREFIX + Util.hyphenToCamelCase(dirName), dependsOn: dependencyClosure, type: Zip) as Zip
    // Guarantees the properties file exists before the zip reads it.
    task.dependsOn(versionPropertiesGenTask)
    task.configure {
      // always re-run the task, even if the inputs and outputs did not change, no matter what.
      outputs.upToDateWhen { false }
      archiveName = "${dirName}.zip"
      zip64 = true
      destinationDir = autobuildDir
      from('.') {
        include("${dirName}/**")
        // plIncludes adds root-relative patterns outside the platform directory.
        include(ext.plIncludes)
        exclude(ext.excludes)
        // Keeps additional module directories out of this zip, since each gets its own archive.
        exclude(ext.additionalDirs.values().collect { dir -> dir.name + '/**' })
      }
      // The generated file lands at the archive root.
      from(versionPropertiesFile)
    }

    return task
  }

  static Zip createFakeM2RepoTasks(Project project, def autobuildDir) {
    def task =
      project.task(AutobuildPlugin.AUTOBUILD_ZIP_FAKE_M2_REPO_TASK_NAME, dependsOn: {
        project.allprojects
          .collect { it.tasks.findByName(GEN_INTERNAL_MAVEN_REPO_FOR_CI_TASK_NAME) }
          .findAll { it != null }
      }, type: Zip) as Zip
    task.configure {
      // always re-run the task, even if the inputs and outputs did not change, no matter what.
      outputs.upToDateWhen { false }
      archiveName = "fakem2repo.zip"
      zip64 = true
      destinationDir = autobuildDir
      into('repository') {
        // Contents of the root build's repository-ci directory are placed under repository/ inside
        // the zip.
        from(new File(project.rootProject.buildDir, "repository-ci"))
      }
    }
    return task
  }

  /**
   * Adds the genTeamCityDatabaseConfig task, which generates teamcity/database-config.xml from the template with
   * values for TeamCity.
   */
  static void addGenTeamCityDatabaseConfigTask(Project project) {
    def task = project.task(
      description: 'Re-generates the database-config.xml file used by tests initiated through TeamCity',
      type: Copy,
      'genTeamCityDatabaseConfig') as Copy

    task.configure {
      from('test-matrix/build-data/templates/database-config-template.xml')
      into('teamcity')

      // database-config-template.xml gives $1 = database-config and $2 = .xml, so the output is
      // database-config.xml.
      rename(/(.+)\-template(.+)/, '$1$2')

      // Only the listed tokens are replaced; @HOST@, @DBNAME@, @PORT@, @USERNAME@ and @PASSWORD@
      // survive, which the literal replacements below rely on.
      filter(tokens: [CHECKER: "false", SYSTEM_USERNAME: "system", SYSTEM_PASSWORD: '<system-password>'], ReplaceTokens)

      // Filters run in order after token replacement, so this exact string still matches.
      filter { line -> line.replace('jdbc:h2:@HOST@:@DBNAME@', 'jdbc:h2:mem:tester') }

      filter { line -> line.replace('jdbc:oracle:thin:@USERNAME@/@PASSWORD@@@HOST@:@PORT@:@DBNAME@', 'jdbc:oracle:thin:tester/<password>@oracle:1521:emeruni') }
    }
  }

  static Properties loadBranchProperties(Project project) {
    def branchProperties = new Properties()
    // Taken from the root project, whichever directory the build is started from.
    File propertiesFile = project.rootProject.file("branch.properties")
    // A missing or unreadable file is only logged; the builder then gets empty properties.
    try {
      propertiesFile.withInputStream {
        branchProperties.load(it)
      }
    } catch (Exception e) {
      project.logger.error("Not able to read branch.properties: " + e.message)
    }
    return branchProperties
  }
}
