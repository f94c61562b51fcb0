/*
 * Gradle task that prints every suite in the CI suites XML, located by CiUtil, as a styled listing
 * of suite id, class and platforms.
 */
package com.elnovio.gradle.ci.test

import com.google.common.base.Joiner
import com.elnovio.gradle.ci.CiUtil

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.logging.text.StyledTextOutput
import org.gradle.internal.logging.text.StyledTextOutputFactory

class PrintSuitesTask extends DefaultTask {

  /**
   * Gradle supplies this getter's implementation through injection, so the throwing body is not
   * the one that runs.
   */
  @Inject
  protected StyledTextOutputFactory getTextOutputFactory() {
    throw new UnsupportedOperationException()
  }

  @TaskAction
  void print() {
    StyledTextOutput output = textOutputFactory.create(PrintSuitesTask)

    def file = CiUtil.getSuitesXml(project)
    output.println("Suites file used: ${file.absolutePath}").println()
    output.println().style(StyledTextOutput.Style.Header)
    output.println("Suites")
    output.text("------")
    output.style(StyledTextOutput.Style.Normal).println()
    // Only the root element's direct suite children are listed.
    new XmlParser().parse(file).suite.each {
      output.withStyle(StyledTextOutput.Style.Identifier).text(it.@id)
      def platforms = it.platform.collect {
        // skipNulls drops absent attributes, so os="linux", appserver="tomcat" with no db gives
        // "linux:tomcat".
        Joiner.on(':').skipNulls().join([it.@os, it.@db, it.@appserver])
      }
      output.withStyle(StyledTextOutput.Style.Description).text(" - class: ${it.@class}, platforms: ${platforms.join(', ')}")
      output.style(StyledTextOutput.Style.Normal).println()
    }
  }
}
