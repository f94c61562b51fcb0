/*
 * Static helpers that turn hyphenated names into UpperCamel form with Guava and locate tools.jar
 * from the running Java home.
 */
package com.elnovio.gradle.ci

import com.google.common.base.CaseFormat

class Util {
  public static String hyphenToCamelCase(String name) {
    return CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, name)
  }

  public static File getToolsJar() {
    def libToolsJar = 'lib/tools.jar'
    def javaHome = System.getProperty('java.home')
    def jar = new File(javaHome, libToolsJar)
    if (jar.exists()) {
      return jar
    }

    // Try again if there is a JRE
    if (javaHome.toLowerCase().endsWith(File.separator + 'jre')) {
      // For example, a Java home ending in /jdk/jre becomes /jdk. The returned file may still not
      // exist.
      javaHome = javaHome.substring(0, javaHome.length() - '/jre'.length())
      jar = new File(javaHome, libToolsJar)
    }
    return jar
  }
}
