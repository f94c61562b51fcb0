/*
 * Selects one test suite entry from the suites XML file and launches it. In CI the suite id comes
 * from the GITMO suite name with "suite" stripped, while locally it comes from the ThId or Suite
 * property. Help text is printed when neither property is set. The entry's module attribute picks
 * the test project. That project's test output, jar, ordered test runtime dependencies and, in
 * some cases, tools.jar form a classpath that generateClasspathFiles turns into files. The first
 * two files go to GitmoTests in CI or DevTests locally, together with the webapp template file and
 * the JUnit Ant configuration.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil
import com.elnovio.gradle.ci.TestPlugin
import com.elnovio.gradle.ci.Util

import org.gradle.api.DefaultTask
import org.gradle.api.InvalidUserDataException
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetOutput
import org.gradle.api.tasks.TaskAction
import org.gradle.api.internal.tasks.options.Option

class RunSuiteTask extends DefaultTask {

  @Internal
  String appCode
  /**
   * Its result is cast to a List and elements 0 and 1 are read, so it must yield at least two
   * entries.
   */
  @Internal
  Closure generateClasspathFiles
  /**
   * Called with the test project and its test runtime configuration; its result is appended to the
   * classpath after the project's own output and jar.
   */
  @Internal
  Closure orderClasspath
  @Internal
  String jacocoAgentArgs
  @Internal
  @Option(description = "Remote debug via socket", option = "debug-socket")
  boolean debug

  @TaskAction
  void run() {
    Node suiteNode = null
    boolean inCi = false
    if(CiUtil.isRunningInCi(project)) {
      inCi = true
      def suiteNameFromTH = GitmoTestProperty.SuiteName.getValue(project)
      if(!suiteNameFromTH.endsWith("suite")) {
        throw new InvalidUserDataException("Suite name from GITMO was ${suiteNameFromTH}. It was expected to end in 'suite'")
      }
      // Every occurrence of "suite" is removed, so "plnewsuite" becomes the id "plnew".
      def thId = suiteNameFromTH.replace("suite", "")
      suiteNode = findTestSuiteNodeByThId(thId)
    } else {
      def thId = DevTestProperty.ThId.getValue(project)
      def suiteClass = DevTestProperty.Suite.getValue(project)
      // When both properties are set, the ThId lookup wins and the Suite property is ignored.
      if(thId) {
        suiteNode = findTestSuiteNodeByThId(thId)
      } else if(suiteClass) {
        suiteNode = findTestSuiteNodeBySuiteClass(suiteClass)
      }
    }
    // Only the local branch can leave this null, because both lookups throw when nothing matches.
    if(!suiteNode) {
      print(help())
    } else {
      // A missing module attribute gives null here, and findTestModule then falls back to
      // "<appCode>-test".
      def testProject = findTestModule(suiteNode.@module, appCode)
      logger.lifecycle("Suite module is ${testProject.name}")
      SourceSetOutput testSourceSetOutput = testProject.convention.getPlugin(JavaPluginConvention).sourceSets.getByName(SourceSet.TEST_SOURCE_SET_NAME).output
      def classpathJars = (
        testSourceSetOutput +
        testProject.files(testProject.tasks[JavaPlugin.JAR_TASK_NAME].archivePath as File) +
        orderClasspath(testProject, testProject.configurations.getByName(JavaPlugin.TEST_RUNTIME_CONFIGURATION_NAME))
      )
      def toolsJarCandidate = Util.toolsJar
      // tools.jar goes on the classpath before Java 11, or whenever it exists
      if(!JavaVersion.current().isJava11Compatible() || (toolsJarCandidate != null && toolsJarCandidate.exists())) {
        classpathJars = classpathJars + testProject.files(toolsJarCandidate)
      }
      def files = generateClasspathFiles(classpathJars) as List
      // Port 8123 is passed when --debug-socket is given; otherwise 0 is passed.
      if(inCi) {
        new GitmoTests(this,
                  project.configurations.getByName(TestPlugin.WEBAPP_TEMPLATE_CONFIGURATION_NAME).resolve().first(),
                  project.configurations.getByName(TestPlugin.JUNIT_ANT_TASK_CONFIGURATION_NAME),
                  suiteNode,
                  appCode,
                  files[0],
                  files[1],
                  jacocoAgentArgs,
                  debug ? 8123 : 0
        ).runTests()
      } else {
        new DevTests(this,
                  project.configurations.getByName(TestPlugin.WEBAPP_TEMPLATE_CONFIGURATION_NAME).resolve().first(),
                  project.configurations.getByName(TestPlugin.JUNIT_ANT_TASK_CONFIGURATION_NAME),
                  suiteNode,
                  appCode,
                  files[0],
                  files[1],
                  jacocoAgentArgs,
                  debug ? 8123 : 0
        ).runTests()
      }
    }
  }

  Node findTestSuiteNodeByThId(String thId) {
    def file = CiUtil.getSuitesXml(project)
    if(!file.isFile()) {
      throw new InvalidUserDataException("Could not find ${file}")
    }
    def suitesXml = new XmlParser().parse(file)

    // Matching ignores case and returns the first suite element whose id attribute equals thId.
    def suiteNode = suitesXml.suite.find{it.@id.equalsIgnoreCase(thId)}
    if (!suiteNode) {
      throw new InvalidUserDataException("Suite ${thId} not found")
    }
    print ("Suite ${thId} maps to ${suiteNode.@class}")
    return suiteNode
  }

  Node findTestSuiteNodeBySuiteClass(String suiteClass) {
    def file = CiUtil.getSuitesXml(project)
    if(!file.isFile()) {
      throw new InvalidUserDataException("Could not find ${file}")
    }
    def suitesXml = new XmlParser().parse(file)

    // Same lookup as by id, but it compares the class attribute, ignoring case.
    def suiteNode = suitesXml.suite.find{it.@class.equalsIgnoreCase(suiteClass)}
    if (!suiteNode) {
      throw new InvalidUserDataException("Suite with class=${suiteClass} not found")
    }
    return suiteNode
  }

  Project findTestModule(String module, String appCode) {
    String moduleTarget = "${appCode}-test"
    if(module) {
      // The single quotes keep '${xx}' as a literal placeholder, so with appCode "pc" the module
      // "${xx}-test" becomes "pc-test".
      moduleTarget = module.replace('${xx}', appCode)
    }
    // Searches every project under the root for an exact name match and takes the first one found.
    def testProject = project.rootProject.allprojects.find {it.name == moduleTarget}
    if (!testProject) {
      throw new InvalidUserDataException("Cannot find ${moduleTarget} module")
    }
    return testProject
  }

  String help() {
    def help = new StringBuilder()
      .append("\nUSAGE:\n The below properties can be set in the format -D<name>=<value>\n")
      .append("\nOne and only one of the following properties must be set:\n")
    // Properties flagged primary are the mutually exclusive selectors; the rest are listed below
    // them as optional.
    DevTestProperty.values().findAll({it.primary}).each {
      help.append(it.name + " - " + it.description + "\n")
    }
    help.append("\nOptional properties:\n")
    DevTestProperty.values().findAll({!it.primary}).each {
      help.append(it.name + " - " + it.description + "\n")
    }
    help.append("\nExample:\n")
      .append("  Debug the 5th paritition out of 40 splits of the TH suite PLNew\n")
      .append("    " + TestRunner.RUN_SUITE_TASK_NAME + " --debug-socket -Dthid=plnew -Dsplit.partition=5 -Dsplit.num=40\n")
    return help.toString()
  }

}
