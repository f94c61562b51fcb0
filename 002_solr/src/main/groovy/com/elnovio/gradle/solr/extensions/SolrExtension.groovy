/*
 * Works out the directory layout of a Solr build for one application from its code, once the
 * Gradle project has been evaluated. The constructor registers an afterEvaluate hook that runs the
 * base validation, then init, then this class's validate. init sets destDir first and builds the
 * work, WEB-INF and jar paths beneath it. Two of its steps check the disk to pick the config
 * directory and list its subdirectories. validate rejects the extension if any of these fields, or
 * the jdbcDrivers map, is still null.
 */
package com.elnovio.gradle.solr.extensions

import org.gradle.api.InvalidUserCodeException
import org.gradle.api.Project

/**
 * Extension object for the 'solr' configuration closure
 */
class SolrExtension extends BaseSolrExtension {

  /**
   * Maps each key to a JDBC driver
   */
  Map<String, String> jdbcDrivers

  /**
   * The application root directory, app-<appCode> under the root project.
   */
  File destDir

  /**
   * A list of File objects that should be deleted when performing the default cleanup.
   */
  List<File> cleanupList

  /**
   * The root location of the Solr configuration
   */
  File solrConfigDir

  /**
   * The root of the temporary Solr working directory.  This is where Solr
   * and all required configs will be copied for exploding and customization.
   */
  File workDir

  /**
   * The expected location of WEB-INF in the Solr App.
   */
  File webInfDir

  /**
   * The expected location of WEB-INF/lib where all dependencies
   * for SOLR should reside.
   */
  File webInfLibDir

  /**
   * Base directory where Solr configuration should be written during customization
   */
  File solrDir

  /**
   * Location of the downloaded Apache Solr installation
   */
  File apacheSolrDir

  /**
   * The SOLR platform module for the given application.
   */
  File solrPlModuleDir

  /**
   * The location where template generated docs reside upon extraction.
   */
  File docTemplateDir

  /**
   * The subdirectories of the Solr configuration directory
   */
  List<File> solrConfigSubDirs

  /**
   * library dependencies for SOLR
   */
  File workLibDir

  /**
   * Location to copy application solr jar
   */
  File appSolrJarDir

  /**
   * Waiting for afterEvaluate lets the build script's solr closure set its values before they are
   * read, and the base check runs before init builds any path.
   */
  SolrExtension(final Project project) {
    super(project)
    project.afterEvaluate {
      super.validate()
      init()
      validate()
    }
  }

  /**
   * Order matters: destDir must be set before every path under it, and solrConfigDir before its
   * subdirectories are listed. Since this runs after evaluation, it overwrites any value the build
   * script gave these fields.
   */
  void init() {

    setDestDir(new File(project.rootProject.rootDir, "app-" + appCode))
    setCleanupList(new ArrayList())
    setSolrConfigDir()
    // For example, appCode "cc" gives rootDir/app-cc/work/cc, with WEB-INF under its
    // server/solr-webapp/webapp.
    setWorkDir(new File(destDir, "work/" + appCode))
    setWebInfDir(new File(workDir, "server/solr-webapp/webapp/WEB-INF"))
    setWebInfLibDir(new File(webInfDir, "lib"))
    setSolrDir(new File(workDir, "solr"))
    setSolrPlModuleDir()
    setSolrConfigSubDirs()
    setWorkLibDir(new File(workDir, "lib"))
    setAppSolrJarDir(new File(destDir, "${appCode}-solr/build/libs"))
  }

  /**
   * Prefers app-<appCode>/<appCode>/config/solr and otherwise takes the content module path
   * without checking that it exists.
   */
  void setSolrConfigDir() {
    this.solrConfigDir = new File(this.destDir, this.appCode + "/config/solr")
    if (!this.solrConfigDir.exists()) { // fall back to the content module's configuration
      this.solrConfigDir = new File(this.destDir, this.appCode + "-content/config/solr")
    }
  }

  void setSolrPlModuleDir() {
    // check pxPL dir relative to app root
    if (appCode == "px") {
      // Resolves to a platform/solr directory beside app-px under the root project, not inside it.
      this.solrPlModuleDir = new File(this.destDir, "../platform/solr")
    }
    else {
      this.solrPlModuleDir = new File(this.destDir, this.appCode + "-pl-solr")
    }
  }

  /**
   * Keeps only immediate subdirectories and skips plain files; a missing config directory gives an
   * empty list, so validate still passes.
   */
  void setSolrConfigSubDirs() {
    this.solrConfigSubDirs = this.solrConfigDir.exists() ?
      this.solrConfigDir.listFiles().findAll { it.isDirectory() } : Collections.emptyList()
  }

  @Override
  void validate() {
    // init never sets jdbcDrivers, so the build script must supply it.
    if (this.jdbcDrivers == null) {
      throw new InvalidUserCodeException("Solr extension must specify jdbcDrivers")
    }
    if (this.destDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify destDir")
    }
    if (this.cleanupList == null) {
      throw new InvalidUserCodeException("Solr extension must specify cleanupList")
    }
    if (this.solrConfigDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify solrConfigDir")
    }
    if (this.workDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify workDir")
    }
    if (this.webInfDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify webInfDir")
    }
    if (this.webInfLibDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify webInfLibDir")
    }
    if (this.solrDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify solrDir")
    }
    if (this.solrPlModuleDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify solrPlModuleDir")
    }
    if (this.solrConfigSubDirs == null) {
      throw new InvalidUserCodeException("Solr extension must specify solrConfigSubDirs")
    }
    if (this.workLibDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify workLibDir")
    }
    if (this.appSolrJarDir == null) {
      throw new InvalidUserCodeException("Solr extension must specify appSolrJarDir")
    }
  }

}
