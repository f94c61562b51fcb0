/*
 * Holds settings for a root-level Jacoco report: directory suffixes whose classes are excluded,
 * and a closure choosing which subprojects are included.
 */
package com.elnovio.gradle.ci.extension

import org.gradle.api.Project

class JacocoRootReportExtention {

  /**
   * The project this extension was created for, fixed at construction.
   */
  final Project project

  /** 
   * Blacklist. All classes in a directory that ends with a string in this list are excluded from Jacoco report
   */
  List<String> excludedClassDirs

  /** 
   * Filter subprojects that are included in the report
   *
   * Signature: Boolean call(Project subproject);
   */
  Closure subprojectFilter
  
  JacocoRootReportExtention(Project project) {
    this.project = project
  }

}
