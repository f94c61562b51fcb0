/*
 * Extends the shared solr settings with a fixed layout of files and directories for the customer
 * distribution, all derived from the root project's directory and appCode. The derivation waits
 * for afterEvaluate so that an appCode set in the build script is available. It then runs the base
 * checks, recomputes every path (overwriting any value the script assigned), clears the work and
 * template directories, and finally checks that every path is set.
 */
package com.elnovio.gradle.solr.extensions

import org.gradle.api.InvalidUserCodeException
import org.gradle.api.Project

/**
 * This class is an extension for solr plugins used for the customer distribution.
 */
class CustDistSolrExtension extends BaseSolrExtension {

  // The directory of the customer distribution
  File custDistDestDir
  // The solr config directory in the customer distribution: modules/configuration/config/solr under custDistDestDir
  File custDistSolrConfigDir
  /**
   * Zip paths sit under <root>/solr. With appCode 'pc', zipFile is solr/pc-gwsolr.zip and
   * orgZipFile is solr/org/pc-gwsolr.zip.
   */
  File zipDir
  File orgZipFileDir
  File orgZipFile
  File zipFile
  File custDistWorkDir
  File custDistDocTemplateDir
  File custDistSolrDir
  File custDistWebInfDir

  CustDistSolrExtension(Project project) {
    super(project)

    // Derive the directories once the build script has been evaluated
    project.afterEvaluate {
      // Base checks come first so a missing appCode fails before it is baked into the zip file
      // names as the text 'null'.
      super.validate()
      init()
      validate()
    }
  }

  void init() {
    setCustDistDestDir(project.rootProject.rootDir)
    setCustDistSolrConfigDir(new File(custDistDestDir, 'modules/configuration/config/solr'))
    setZipDir(new File(custDistDestDir, 'solr'))
    setOrgZipFileDir(new File(zipDir, 'org'))
    setOrgZipFile(new File(orgZipFileDir, "${appCode}-gwsolr.zip"))
    setZipFile(new File(zipDir, "${appCode}-gwsolr.zip"))
    // These no-argument setters must run before the two lines below, which resolve paths under
    // custDistWorkDir.
    setCustDistWorkDir()
    setCustDistDocTemplateDir()
    setCustDistSolrDir(new File(custDistWorkDir, 'solr'))
    setCustDistWebInfDir(new File(custDistWorkDir, 'server/solr-webapp/webapp/WEB-INF'))
  }

  // Points custDistWorkDir at solr/workDir and deletes its current contents
  void setCustDistWorkDir() {
    custDistWorkDir = new File(custDistDestDir, 'solr/workDir')
    // This runs on every afterEvaluate, so files left in workDir by an earlier build are removed
    // before any task runs.
    custDistWorkDir.deleteDir()
  }

  // Points custDistDocTemplateDir at solr/docTemplate and deletes its current contents
  void setCustDistDocTemplateDir() {
    custDistDocTemplateDir = new File(custDistDestDir, 'solr/docTemplate')
    // Cleared for the same reason as workDir, each time the project is evaluated.
    custDistDocTemplateDir.deleteDir()
  }

  @Override
  public void validate() {
    // Called right after init(), which assigns every one of these fields, so a failure here means
    // a derived path came out null.
    if (custDistDestDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify custDistDestDir')
    }

    if (custDistSolrConfigDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify custDistSolrConfigDir')
    }

    if (zipDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify zipDir')
    }

    if (orgZipFileDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify orgZipFileDir')
    }

    if (orgZipFile == null) {
      throw new InvalidUserCodeException('Solr extension must specify orgZipFile')
    }

    if (zipFile == null) {
      throw new InvalidUserCodeException('Solr extension must specify zipFile')
    }

    if (custDistWorkDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify custDistWorkDir')
    }

    if (custDistDocTemplateDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify custDistDocTemplateDir')
    }

    if (custDistSolrDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify custDistSolrDir')
    }

    if (custDistWebInfDir == null) {
      throw new InvalidUserCodeException('Solr extension must specify custDistWebInfDir')
    }
  }

}
