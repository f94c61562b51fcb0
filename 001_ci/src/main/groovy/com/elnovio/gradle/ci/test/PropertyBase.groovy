/*
 * Describes a named CI property whose raw string comes from CiUtil.getCiProperty; the typed
 * accessors all go through getValue.
 */
package com.elnovio.gradle.ci.test

import com.elnovio.gradle.ci.CiUtil

import org.gradle.api.Project

import java.nio.file.Path
import java.nio.file.Paths

trait PropertyBase {
  String name
  String description
  boolean primary
  boolean required

  boolean isSet(Project project) {
    return getRawValue(project) != null
  }

  String getValue(Project project) {
    //special value of 'null' means null
    def value = getRawValue(project)
    // The literal 'null' lets a property be cleared explicitly, yet isSet still reports true for
    // it.
    value == 'null' ? null : value
  }

  String getRawValue(Project project) {
    return CiUtil.getCiProperty(project, name, null)
  }

  int getValueAsInt(Project project, int defaultVal = 0) {
    def val = getValue(project)
    // A non-numeric value makes parseInt throw NumberFormatException.
    val != null ? Integer.parseInt(val) : defaultVal
  }

  File getValueAsFile(Project project) {
    def path = getValue(project)
    if (path == null) {
      return null
    }
    else {
      Path p = Paths.get(path)
      // A leading slash or backslash counts as absolute even where Paths says otherwise; other
      // paths resolve against the root project directory.
      if (p.isAbsolute() || path.startsWith('/') || path.startsWith('\\')) {
        return new File(path)
      }
      else {
        return new File(project.rootProject.projectDir, path)
      }
    }
  }

  boolean isTrue(Project project) {
    // Null or anything other than case-insensitive "true" gives false.
    return Boolean.parseBoolean(getValue(project))
  }
}
