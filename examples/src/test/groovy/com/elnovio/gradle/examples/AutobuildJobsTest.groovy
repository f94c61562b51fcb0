/*
 * Tests the autobuild, Docker and TeamCity tasks by starting Gradle on the example build in a
 * child process through ExampleBuild.run, then inspecting the files it writes and its console
 * output. Each test checks the exit status first. The CI override test runs the same task three
 * times with different system properties and compares what reaches the JavaExec.
 */
package com.elnovio.gradle.examples

import static com.elnovio.gradle.examples.ExampleBuild.DIR
import static com.elnovio.gradle.examples.ExampleBuild.run

import java.util.zip.ZipFile

import org.junit.Test

/** The jobs of com.elnovio.autobuild and CiUtil, run from the example build. */
class AutobuildJobsTest {

  @Test
  void autobuildZipsAndTarIntoCustomerBuildsDir() {
    // A fresh temp dir means list() sees only what autobuildTar wrote there. The list is sorted
    // because File.list returns its names in no fixed order.
    def out = ExampleBuild.tempDir()
    run('autobuild', "-Dcustomerbuilds.dir=$out", 'autobuildTar').succeeds()
    assert out.list().toList().sort() == ['fakem2repo.zip', 'modules.zip', 'platform.zip']
    def platform = new ZipFile(new File(out, 'platform.zip'))
    assert platform.getInputStream(platform.getEntry('project-version.properties')).text.contains('ex.version=1.0.0')
    assert new ZipFile(new File(out, 'fakem2repo.zip')).getEntry('repository/ex/ex-test/1.0/ex-test.jar')
    // The tar goes under the build's docker dir, not into customerbuilds.dir.
    assert new File(DIR, 'build/docker/autobuild.tgz').length() > 0
  }

  @Test
  void teamCityDockerfilesFromTheRegistryAndDatabaseConfigWithTokensReplaced() {
    // The Dockerfile tasks do not see a new registry as changed input.
    new File(DIR, 'build/docker').deleteDir()
    run('genTeamCityDockerfiles', '-Pdocker.registry=registry.test:5000', 'genTeamCityDatabaseConfig').succeeds()
    def dockerfiles = new File(DIR, 'build/docker').listFiles().findAll { it.directory }.collect { new File(it, 'Dockerfile') }
    // Seven image dirs are expected. Each Dockerfile's first line must start from the registry
    // given with -P.
    assert dockerfiles.size() == 7
    dockerfiles.each { assert it.readLines()[0].startsWith('FROM registry.test:5000/') }
    assert new File(DIR, 'build/docker/examples-tomcat/Dockerfile').text.contains('ex-tomcat.war')
    def config = new File(DIR, 'teamcity/database-config.xml').text
    assert config.contains('checker="false"') && config.contains('jdbc:h2:mem:tester')
    assert config.contains('jdbc:oracle:thin:tester/<password>@oracle:1521:emeruni')
  }

  @Test
  void ciOverridesReachAJavaExecOnlyInCi() {
    // Without the harness flag, no gw.cfa. setting reaches the JavaExec.
    assert !run(':ex-test:runApp').succeeds().output.contains('gw.cfa.')

    def configEnv = ExampleBuild.tempDir()
    // The flag is given as 'TRUE' here and as 'true' below, and both turn CI mode on.
    def output = run(':ex-test:runApp', '-Dserver.running.tests.in.harness=TRUE', "-Dmatrix.configenv.home=$configEnv").succeeds().output
    assert output.contains("gw.cfa.config.override=$configEnv/config-override.xml")
    assert output.contains("gw.cfa.logging.dir=$configEnv")
    // Logging.properties does not exist yet, so its override is left out.
    assert !output.contains('gw.cfa.logging.properties')

    // An empty file is enough; only its existence adds gw.cfa.logging.properties.
    new File(configEnv, 'logging.properties').text = ''
    output = run(':ex-test:runApp', '-Dserver.running.tests.in.harness=true', "-Dmatrix.configenv.home=$configEnv").succeeds().output
    assert output.contains("gw.cfa.logging.properties=$configEnv/logging.properties")
  }
}
