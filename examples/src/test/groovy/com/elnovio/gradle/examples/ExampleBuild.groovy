/*
 * Starts `gradle --no-daemon` in DIR as a child process with stderr merged into stdout, and keeps
 * its exit code and full output. run returns that result, and succeeds or fails assert on it and
 * return the same object, so tests can chain a check and then read output.
 */
package com.elnovio.gradle.examples

import java.nio.file.Files

/** Runs Debian's Gradle 4.4.1 on the example build in examples/, as the README does. */
class ExampleBuild {
  /**
   * This is resolved once from the test JVM's working directory, which the tests take to be the
   * examples build.
   */
  static final File DIR = new File('.').canonicalFile

  int exitCode
  String output

  static ExampleBuild run(String... args) {
    def process = new ProcessBuilder(['gradle', '--no-daemon'] + args.toList())
        .directory(DIR).redirectErrorStream(true).start()
    // The whole output is read before waitFor, so the child cannot block on a full pipe.
    def output = process.inputStream.text
    new ExampleBuild(exitCode: process.waitFor(), output: output)
  }

  ExampleBuild succeeds() {
    // The output is the assert message, so a failure shows the Gradle log.
    assert exitCode == 0, output
    this
  }

  ExampleBuild fails(String message) {
    assert exitCode != 0 && output.contains(message), output
    this
  }

  static File tempDir() {
    Files.createTempDirectory('examples').toFile()
  }
}
