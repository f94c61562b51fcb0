/*
 * Runs the suite, CI-mode, help and port-wait tasks of the example build in child Gradle
 * processes. Suite results are checked by parsing the JUnit XML each run writes. Some tests run
 * the same task twice with different properties, either to show a failure and then a pass or to
 * show a property's effect.
 */
package com.elnovio.gradle.examples

import static com.elnovio.gradle.examples.ExampleBuild.DIR
import static com.elnovio.gradle.examples.ExampleBuild.run

import org.junit.Test

/** The jobs of com.elnovio.test, com.elnovio.customer-dist-test and com.elnovio.jacoco-root-report. */
class TestJobsTest {

  /**
   * Parses the JUnit report TEST-<suite>.xml; the tests read its tests, failures and errors
   * attributes as strings.
   */
  private static Node result(File dir, String suite) {
    new XmlParser().parse(new File(dir, "TEST-${suite}.xml"))
  }

  @Test
  void devSuiteRunsForkedWithJacocoAndTheRootReportCoversIt() {
    // A relative result dir resolves against the root project.
    def results = new File(DIR, 'build/suite-results')
    results.deleteDir()
    // Deleting this first means a length above 0 proves this run recorded coverage.
    new File(DIR, 'build/runSuite.exec').delete()
    // The main classes come only from the test module's jar: runSuite must build it.
    new File(DIR, 'ex-test/build/libs').deleteDir()
    run(':runSuite', '-Dthid=EXUNIT', '-Dresult.dir=build/suite-results', 'jacocoRootReport').succeeds()
    def suite = result(results, 'ex.AllTests')
    // The suite with id EXUNIT runs three tests, and all of them pass.
    assert suite.@tests == '3' && suite.@failures == '0' && suite.@errors == '0'
    assert new File(DIR, 'build/runSuite.exec').length() > 0
    def report = new File(DIR, 'build/reports/jacoco/jacocoRootReport/jacocoRootReport.xml').text
    assert report.contains('name="ex/Calculator"')
    assert new File(DIR, 'build/reports/jacoco/jacocoRootReport/html/index.html').isFile()
  }

  @Test
  void devSuiteErrors() {
    // These are three distinct failures: an unknown id, an unknown class, and a suite whose tests
    // fail.
    run(':runSuite', '-Dthid=nosuch').fails('Suite nosuch not found')
    run(':runSuite', '-Dsuite=ex.NoSuchTest').fails('Suite with class=ex.NoSuchTest not found')
    run(':runSuite', '-Dthid=exbroken', "-Dresult.dir=${ExampleBuild.tempDir()}").fails('One or more tests failed')
  }

  @Test
  void ciModeRunsTheMatrixSuiteAndKeepsGoingOnFailures() {
    def home = ExampleBuild.tempDir()
    def ci = ['-Dserver.running.tests.in.harness=true', '-Dmatrix.suite.name=exbrokensuite', "-Dmatrix.testfiles.home=$home",
              "-Dmatrix.configenv.home=$home"]
    // The list is spread into varargs. Both missing required properties are reported before
    // 'Cannot continue', so every required property is checked, not just the first.
    def output = run(*([':runSuite'] + ci)).fails('Cannot continue').output
    assert output.contains('Property matrix.tmp.home is required but not set.')
    assert output.contains('Property matrix.junit.results is required but not set.')

    def results = new File(home, 'results')
    // The run succeeds even though BrokenTest has one failure, so in CI mode test failures do not
    // fail the build.
    run(*([':runSuite', "-Dmatrix.tmp.home=$home/tmp", "-Dmatrix.junit.results=$results"] + ci)).succeeds()
    assert result(results, 'ex.BrokenTest').@failures == '1'
  }

  @Test
  void helpWithoutASuiteAndPrintSuites() {
    // Both runSuite tasks run with no suite, print their help, and still succeed.
    def output = run(':runSuite', ':cust-test:runSuite', 'printSuites').succeeds().output
    assert output.contains('One and only one of the following properties must be set:\nthid - ')
    assert output.contains('\nsuite - ')
    assert output.contains('\nsplit.num - ')
    assert output.contains('Debug the test suite\n')
    ['exunit', 'excalc', 'exbroken', 'ex.AllTests', 'ex.CalculatorTest'].each { assert output.contains(it) }
  }

  @Test
  void tcpPortTestWaitsForThePort() {
    // Port 0 picks a free port, which is already listening, so the first wait returns at once.
    def socket = new ServerSocket(0)
    run('tcpPortTest', '--host', 'localhost', '--port', "$socket.localPort").succeeds()
    int port = socket.localPort
    socket.close()
    // The port is reopened only after 8 s, so the second tcpPortTest must keep polling at least
    // that long to succeed.
    def opener = Thread.start {
      sleep(8000)
      socket = new ServerSocket(port)
    }
    run('tcpPortTest', '--host', 'localhost', '--port', "$port").succeeds()
    opener.join()
    socket.close()
  }

  @Test
  void tcpPortTesterStopsWhenItsPauseIsInterrupted() {
    // As the task's shutdownNow does once its wait has timed out, with no one on the port.
    def socket = new ServerSocket(0)
    // Closed at once, so nothing is listening and the tester would keep waiting.
    socket.close()
    def init = new File(ExampleBuild.tempDir(), 'interrupt.gradle')
    // The init script loads the nested TCPPortTester through the task's class loader and runs it
    // in a daemon thread. It interrupts the thread after 1 s, waits up to 10 s, then prints
    // whether the thread has ended.
    init.text = '''rootProject { afterEvaluate {
      def tester = tcpPortTest.class.classLoader.loadClass('com.elnovio.gradle.ci.test.TCPPortTestTask$TCPPortTester')
          .newInstance(tcpPortTest, 'localhost', port as int)
      def worker = Thread.startDaemon { try { tester.run() } catch (InterruptedException e) { } }
      sleep(1000)
      worker.interrupt()
      worker.join(10000)
      println "tester stopped: ${!worker.alive}"
    } }'''
    // -Pport supplies the port the init script reads.
    assert run('help', '-I', init.path, "-Pport=$socket.localPort").succeeds().output.contains('tester stopped: true')
  }

  @Test
  void customerDistSuitePassesPropertiesOnAndRenamesResults() {
    def results = ExampleBuild.tempDir()
    def args = [':cust-test:runSuite', '-Dsuite=cust.OrderTest', "-Dresult.dir=$results"]
    // The passthrough property makes OrderTest pass. Without it, at 415, the same suite has one
    // failure, which shows the property reaches the test JVM.
    run(*(args + '-Dgw.passthrough.order.color=blue')).succeeds()
    assert result(results, 'cust.OrderTest').@failures == '0'
    // The report is named after the suite class, not the harness runner class.
    assert !new File(results, 'TEST-com.elnovio.testharness.v3.RunGosuTestSuite.xml').exists()

    run(*args).fails('One or more tests failed')
    assert result(results, 'cust.OrderTest').@failures == '1'
  }
}
