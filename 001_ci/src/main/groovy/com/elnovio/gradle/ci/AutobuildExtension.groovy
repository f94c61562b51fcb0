/*
 * Holds settings for an autobuild: exclude glob patterns, include patterns, a platform directory,
 * extra named directories and version properties, each starting with defaults that callers can
 * overwrite.
 */
package com.elnovio.gradle.ci

import org.gradle.api.Project

class AutobuildExtension {
  List<String> excludes = ['**/.gradle/**', '**/target/classes/**',
      '**/build/autobuild/**', '**/build/docker/**',
      '**/build/resources/main/**', '**/build/tmp/**', '**/build/repository/**', '**/build/repository-ci/**',
      '**/pom.xml']
  /**
   * Patterns are relative, and the last entry reuses the suites file name defined in CiUtil.
   */
  List<String> plIncludes = ['build/**', '.gradle/buildOutputCleanup/**', '*.gradle',
      'gradle.properties', 'gwb', 'gwb.bat', 'gradlew', 'gradlew.bat', 'gradle/**',
      'tmp/tools/**', 'templates/**', 'teamcity/**', CiUtil.SUITES_XML_FILE]
  File platformDir
  Map<String, File> additionalDirs = [:]
  Map<String, String> versionProperties = [:]

  /**
   * The project argument is accepted but nothing is read from it.
   */
  AutobuildExtension(Project project) {
  }
}
