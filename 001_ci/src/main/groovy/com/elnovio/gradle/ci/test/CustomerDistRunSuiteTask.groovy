/*
 * Runs a customer-distribution Gosu test suite as a Gradle task. The suite class comes from a
 * project property, and with none set the task only prints usage. The classpath is built from the
 * test source set output, the jar, the test runtime configuration and sometimes tools.jar. It is
 * handed to the generateClasspathFiles closure, and CustomerDistTests runs the suite with the
 * resulting files. The harness writes results named after the generic runner class, so those files
 * are renamed after the requested suite, whether the run succeeds or throws.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.TestPlugin
import com.elnovio.gradle.ci.Util
import org.gradle.api.DefaultTask
import org.gradle.api.JavaVersion
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetOutput
import org.gradle.api.tasks.TaskAction
import org.gradle.api.internal.tasks.options.Option

class CustomerDistRunSuiteTask extends DefaultTask {

  /**
   * Only system properties starting with this prefix are forwarded, with the prefix stripped; for
   * example -Dgw.passthrough.foo=bar reaches the tests as foo=bar.
   */
  public static final String PASSTHRU_PROPERTY_NAME_PREFIX = "gw.passthrough."

  /**
   * The app code of the application.
   */
  @Internal
  String appCode

  /**
   * Function closure to classpath files generation function.
   */
  @Internal
  Closure generateClasspathFiles

  /**
   * Option to enable remote debugging via a socket.
   */
  @Internal
  @Option(description = "Remote debug via socket", option = "debug-socket")
  boolean debug

  @TaskAction
  void run() {
    def suiteClassName = CustomerDistTestProperty.Suite.getValue(project)

    // Just display usage if the primary test property is missing
    if (!suiteClassName) {
      print(help())
      return
    }

    // The node always names the generic harness runner class; the requested suite class is passed
    // to CustomerDistTests separately.
    def suiteNode = new Node(null, "suite",
        [maxmem: TestRunner.RUN_CUSTOMER_SUITE_DEFAULT_MEMORY, class: "com.elnovio.testharness.v3.RunGosuTestSuite"])

    logger.lifecycle("Current module is ${project.name}")

    // Get a list of all the specified classes and resources to run for this suite test
    SourceSetOutput testSourceSetOutput = project.convention.getPlugin(JavaPluginConvention.class).sourceSets.getByName(SourceSet.TEST_SOURCE_SET_NAME).output
    def classpathJars = project.files(testSourceSetOutput.classesDirs) + project.files(testSourceSetOutput.resourcesDir) + project.files(project.tasks[JavaPlugin.JAR_TASK_NAME].archivePath as File) + project.configurations.getByName(JavaPlugin.TEST_RUNTIME_CONFIGURATION_NAME)
    // Add tools.jar (a JDK only artifact) on platforms older than Java 11, or wherever it is available
    def toolsJarCandidate = Util.toolsJar
    // Below Java 11 tools.jar is added even when the candidate is null or missing; on 11 and later
    // it is added only if the file exists.
    if (!JavaVersion.current().isJava11Compatible() || (toolsJarCandidate != null && toolsJarCandidate.exists())) {
      classpathJars += project.files(toolsJarCandidate)
    }
    // The closure must be set before the task runs, and its result must yield at least two
    // elements, because files[0] and files[1] are passed on below.
    def files = generateClasspathFiles.call(classpathJars) as List

    // Only the first resolved file of the webapp template configuration is used; debug mode passes
    // port 8123, otherwise 0.
    def tests = new CustomerDistTests(this, project.configurations.getByName(TestPlugin.WEBAPP_TEMPLATE_CONFIGURATION_NAME).resolve().first(),
        project.configurations.getByName(TestPlugin.JUNIT_ANT_TASK_CONFIGURATION_NAME), suiteNode, suiteClassName, appCode, files[0], files[1], getPassThruSystemProperties(), debug ? 8123 : 0)

    // Renaming also runs in the catch block so that a failed run's reports still carry the suite
    // name, and rethrowing keeps the build failing.
    try {
      tests.runTests()
    } catch (Throwable e) {
      // Name the result files after the target suite
      renameFile(tests.resultsDir, "TEST-com.elnovio.testharness.v3.RunGosuTestSuite.xml", "TEST-" + suiteClassName + ".xml")
      renameFile(tests.resultsDir, "TEST-com.elnovio.testharness.v3.RunGosuTestSuite-stdout.log", "TEST-" + suiteClassName + "-stdout.log")
      renameFile(tests.resultsDir, "TEST-com.elnovio.testharness.v3.RunGosuTestSuite-stderr.log", "TEST-" + suiteClassName + "-stderr.log")
      // Rethrow the exception
      throw e
    }
    // Name the result files after the target suite
    renameFile(tests.resultsDir, "TEST-com.elnovio.testharness.v3.RunGosuTestSuite.xml", "TEST-" + suiteClassName + ".xml")
    renameFile(tests.resultsDir, "TEST-com.elnovio.testharness.v3.RunGosuTestSuite-stdout.log", "TEST-" + suiteClassName + "-stdout.log")
    renameFile(tests.resultsDir, "TEST-com.elnovio.testharness.v3.RunGosuTestSuite-stderr.log", "TEST-" + suiteClassName + "-stderr.log")
  }

  /**
   * A file is renamed only if it exists as a regular file; the result of renameTo is not checked,
   * so a failed rename leaves the original name silently.
   */
  void renameFile(File resultDir, String originalName, String newName) {
    def file = new File(resultDir, originalName)
    if (file.isFile()) {
      file.renameTo(new File(resultDir, newName))
    }
  }

  /**
   * Primary properties are listed first, then the optional ones, each as "name - description".
   */
  String help() {
    def usage = new StringBuilder()
    usage.append("\nUSAGE:\n The below properties can be set in the format -D<name>=<value>\n")
    usage.append("\nOne and only one of the following properties must be set:\n")

    // Append available options as needed
    CustomerDistTestProperty.values().findAll {
      it.primary
    }.each {
      usage.append(it.name + " - " + it.description + "\n")
    }

    usage.append("\nOptional properties:\n")

    // Append available options as needed
    CustomerDistTestProperty.values().findAll {
      !it.primary
    }.each {
      usage.append(it.name + " - " + it.description + "\n")
    }

    usage.append("\nExample:\n")
        .append("  Debug the test suite\n")
        .append("    " + TestRunner.RUN_SUITE_TASK_NAME + " --debug-socket\n")
    usage.toString()
  }

  @Internal
  Map<String, String> getPassThruSystemProperties() {
    Map sysProps = [:]
    System.getProperties().entrySet().each {
      def keyAsString = (it.key as String)
      if (keyAsString.startsWith(PASSTHRU_PROPERTY_NAME_PREFIX)) {
        def convertedName = keyAsString.substring(PASSTHRU_PROPERTY_NAME_PREFIX.length())
        sysProps.put(convertedName, it.value as String)
      }
    }
    sysProps
  }
}
