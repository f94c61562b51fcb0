/*
 * Extends Gradle's JaCoCo report task with two settings: a closure that selects subprojects and a
 * list of class-directory exclusion patterns. Both are marked @Internal, so they are not tracked
 * as task inputs.
 */
package com.elnovio.gradle.ci.test

import org.gradle.api.tasks.Internal
import org.gradle.testing.jacoco.tasks.JacocoReport

class JacocoRootReportTask extends JacocoReport {
  /**
   * By default accepts every project whose name does not end in '-test'.
   */
  @Internal
  Closure subprojectFilter = { project -> !project.name.endsWith('-test') }

  @Internal
  List<String> excludedClassDirs = ['**/main/pcf/*.class', '**/pcfc/**', '**/wsi/**',
                                    '**/gx/**', '**/entity/**', '**/typekey/**',
                                    '**/pcftest/**', '**/com/elnovio/_generated/**',
                                    '**/awr/**', '**/oracleinstrumentation/**', '**/*Test.class',
                                    '**/types/simple/*.class', '**/types/complex/*.class',
                                    '**/elements/*.class', '**/attributes/*.class', '**/enums/*.class',
                                    '**/enhancements/*.class', '**/ports/*.class', '**/faults/*.class',
                                    '**/soapheaders/*.class', '**/perm/**', '**/i18n/**', '**/datatype/**',
                                    '**/gw/test/TestRunnerImpl.class']
}
