/*
 * Rebuilds an application's Solr distribution zip by unpacking it, layering the customer's Solr
 * configuration folder over it, and zipping the result again. buildCustDistSolr is the only public
 * entry point and runs every other method in a fixed order. It checks the preconditions, keeps a
 * pristine copy of the zip, and unpacks the zip and its doc-template.zip into two work
 * directories. It then builds a conf folder and core.properties for each document type and suffix,
 * and merges optional server-level files. The work and template directories are the shared state
 * between the steps, and both are deleted whether the build succeeds or fails.
 */
package com.elnovio.gradle.solr.helpers

import com.elnovio.gradle.solr.extensions.CustDistSolrExtension
import org.apache.tools.ant.filters.ReplaceTokens
import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * Provides helper methods for Solr custdist Gradle build tasks
 */
class SolrCustDistTaskHelper {

  /**
   * The order matters: the unzip creates the work and template directories that every later copy
   * reads from or writes into. The chmod inside copySolrConfig runs after the launch scripts and
   * Jetty files have been copied.
   */
  static void buildCustDistSolr(final Project project, final CustDistSolrExtension solrExt) {
    if(!canBuildCustDistSolr(solrExt))
      return

    try {
      backupOriginalZipFile(project, solrExt)

      unzipSolrAndDocTemplate(project, solrExt)

      buildConfigForEachDocType(project, solrExt)

      maybeUpdateSolrXmlFile(project, solrExt)

      maybeUpdateSolrLaunchConfig(project, solrExt)

      maybeUpdateJettyConfig(project, solrExt)

      copySolrConfig(project, solrExt)

      //Incorporate custom web.xml if provided by client
      maybeUpdateWebXmlFile(project, solrExt)

      // With update set to false, Ant writes a fresh archive from the work directory instead of
      // adding entries to an existing file at that path.
      project.ant.zip(destFile: new File(solrExt.zipDir, "${solrExt.appCode}-gwsolr.zip"), basedir: solrExt.custDistWorkDir, update: false)
      project.logger.lifecycle "Solr package generated at ${new File(solrExt.zipDir, "${solrExt.appCode}-gwsolr.zip").canonicalPath}"
    }
    catch (Throwable e) {
      // Any Throwable, including an Error, triggers the cleanup. Rethrowing it afterwards means
      // the Gradle build still fails.
      solrExt.custDistDocTemplateDir.deleteDir() //Ensure temporary copy of the environment zip file contents is deleted
      solrExt.custDistWorkDir.deleteDir() //Ensure work area for customer customization has been deleted, likely with errors
      throw e
    }

    //Delete the doc template default contents
    solrExt.custDistDocTemplateDir.deleteDir()

    solrExt.custDistWorkDir.deleteDir() //Delete custom dir content area
  }

  /**
   * Returns false, so the build is skipped quietly, when SolrDevTaskHelper.canBuild declines for
   * the app-<appCode> destination or when the app has no Solr config folder. It throws only when
   * neither the zip nor its saved original exists, because either one is enough to start from.
   */
  private static Boolean canBuildCustDistSolr(final CustDistSolrExtension solrExt) {
    if(!SolrDevTaskHelper.canBuild(solrExt, new File(solrExt.custDistDestDir, "app-${solrExt.appCode}")))
      return false

    if(!solrExt.custDistSolrConfigDir.exists()) {
      println "Solr not implemented by ${solrExt.appCode}"
      return false
    }

    if(!solrExt.zipFile.exists() && !solrExt.orgZipFile.exists()) {
      throw new GradleException("Zip file ${solrExt.zipFile} not found. Cannot rebuild it.")
    }

    return true
  }

  /**
   * When a saved original exists, it is copied back into zipDir, so each run starts from the
   * untouched distribution rather than from an earlier customized zip. Otherwise the current zip
   * is saved into orgZipFileDir for later runs.
   */
  private static void backupOriginalZipFile(final Project project, final CustDistSolrExtension solrExt) {
    if(solrExt.orgZipFile.exists()) {
      project.copy {
        from solrExt.orgZipFile
        into solrExt.zipDir
      }
    }
    else {
      project.copy {
        from solrExt.zipFile
        into solrExt.orgZipFileDir
      }
    }
  }

  /**
   * The distribution zip must contain doc-template.zip at its root, or the second unzip has no
   * source.
   */
  private static void unzipSolrAndDocTemplate(final Project project, final CustDistSolrExtension solrExt) {
    //Unzip the distribution zip file
    project.ant.unzip(src: solrExt.zipFile, dest: solrExt.custDistWorkDir)
    //Unzip the doc-template.zip from the extracted distribution
    project.ant.unzip(src: new File(solrExt.custDistWorkDir, "doc-template.zip"), dest: solrExt.custDistDocTemplateDir)
  }

  /**
   * Always returns null, and the caller ignores the result. Each candidate folder produces one
   * core per store suffix. For example, a folder named contact with a suffix _search produces the
   * core directory contact_search.
   */
  private static Object buildConfigForEachDocType(Project project, CustDistSolrExtension solrExt) {
    //Walk through each folder in the Solr config directory
    for (File dir in solrExt.custDistSolrConfigDir.listFiles().findAll { it.isDirectory() && isDocumentCandidate(it) }) {
      project.logger.info("Considering possible document folder ${dir}")
      // For every folder, assume there is a corresponding base document (e.g. contact, address, group,...)

      //Every document has two or three variations: base, search and or archive
      for (suffix in solrExt.storeSuffixes) {
        //Skip archive suffix for those apps that are not archiving documents
        if (solrExt.appsNotRequiringArchiving.contains(solrExt.appCode) && suffix == solrExt.archiveStoreSuffix)
          continue

        def docType = dir.name + suffix
        project.logger.info("Processing document ${docType}")
        File docTypeDir = new File(solrExt.getCustDistSolrDir(), docType)
        File confDir = new File(docTypeDir, 'conf')
        // The template is copied only when conf is missing. A conf folder that already exists in
        // the distribution is kept, and the copies below only overlay it.
        if (!confDir.exists()) {
          //If the directory for the document does not exist, then create it with the template configuration
          project.logger.info("No conf folder ${confDir}, copying document template")
          project.copy {
            from solrExt.custDistDocTemplateDir
            into confDir
          }
        }

        //We can assume a conf folder exists now.

        //Copy over the shared configuration files
        project.copy {
          // These shared files go to every core. The per-folder copy runs after this one, so a
          // file with the same name in the document folder overrides the shared version.
          from solrExt.custDistSolrConfigDir, {
            include 'solrconfig.xml', 'solrserver-config.xml', 'dataimport.properties', 'english_synonyms.txt'
          }
          into confDir
        }

        //Copy over the schema.xml and data-config.xml files.
        project.copy {
          from dir, {
            include '*.*'
            // core.properties is excluded because it belongs in the core directory rather than
            // conf, and it needs token replacement first.
            exclude 'core.properties'
          }
          into confDir
        }

        //Generate the core.properties
        copyOrCreateCoreProperties(project, solrExt.appCode, docType, suffix, dir, docTypeDir)

        //Set execute flags on shell scripts
        project.ant.chmod(dir: confDir, includes: '*.sh', perm: '755')
      }
    }
    return null
  }

  /**
   * A single one of the three files, as a regular file, is enough to qualify. Folders without any
   * of them, such as a server override folder, are skipped.
   */
  private static boolean isDocumentCandidate(File dir) {

    for(String fn in ['schema.xml', 'data-config.xml', 'core.properties']) {
      File documentFile = new File(dir, fn)
      // If we find any of the above files as regular files within the directory, assume it is a document directory
      if(documentFile.exists() && documentFile.isFile()) {
        return true
      }
    }

    return false
  }

  private static void copyOrCreateCoreProperties(Project project, String appCode, String docType, String suffix, File docTypeConfigDir, File coreDir)
  {
    //If the user provides a core.properties, then copy it over and perform appCode/docType replacement in it
    File customerCoreProperties = new File(docTypeConfigDir, 'core.properties')
    if (customerCoreProperties.exists()) {
      project.copy {
        from customerCoreProperties
        into coreDir

        filter(
          ReplaceTokens, tokens: [
            APPCODE_TAG              : appCode,
            SUFFIX_TAG               : suffix,
            APPCODE_DOCTYPE_SUFFIX_TAG: appCode + docType
        ]
        )
      }
    }
    else {
      SolrDevTaskHelper.createCoreProperties(appCode, docType, coreDir)
    }
  }

  private static void maybeUpdateSolrXmlFile(Project project, CustDistSolrExtension solrExt) {
    //Migrate over the solr.xml file if one was provided
    File customerSolrXml = new File(solrExt.custDistSolrConfigDir, 'solr.xml')
    if (customerSolrXml.exists()) {
      project.copy {
        from customerSolrXml
        into solrExt.custDistSolrDir
      }
    }
  }

  /**
   * Each script is checked and copied on its own, so either one may be supplied without the other.
   */
  private static void maybeUpdateSolrLaunchConfig(Project project, CustDistSolrExtension solrExt) {
    //Update the bin/solr.in.cmd and bin/solr.in.sh configuration with the content from the config folder
    for (script in ['solr.in.cmd', 'solr.in.sh']) {
      File scriptFile = new File(solrExt.custDistSolrConfigDir, script)
      if (scriptFile.exists()) {
        project.copy {
          from scriptFile
          into "${solrExt.custDistWorkDir}/bin"
        }
      }
    }
  }

  private static void maybeUpdateJettyConfig(Project project, CustDistSolrExtension solrExt) {
    //Check for server folder
    File serverOverrideDir = new File(solrExt.custDistSolrConfigDir, 'server')
    // Only the server folder itself is checked for existence. Each of the four named subfolders is
    // then copied into the matching server subfolder of the work area.
    if (serverOverrideDir.exists()) {
      //Merge over all content in the server folder into the expansion
      for (folder in ['contexts', 'etc', 'modules', 'resources']) {
        project.copy {
          from new File(serverOverrideDir, folder)
          into "${solrExt.custDistWorkDir}/server/${folder}"
        }
      }
    }
  }

  /**
   * The includes filters make each file optional. The chmod uses the pattern *.sh relative to the
   * work directory root.
   */
  private static void copySolrConfig(Project project, CustDistSolrExtension solrExt) {
    //Migrate over the zoo.cfg and security.json if provided
    project.copy {
      from solrExt.custDistSolrConfigDir, {
        include 'zoo.cfg'
        include 'security.json'
      }
      into solrExt.custDistSolrDir
    }

    //Set execute flags on shell scripts
    project.ant.chmod(dir: solrExt.custDistWorkDir, includes: '*.sh', perm: '755')
  }

  /**
   * Copies a web.xml from the customer's config folder into the distribution's WEB-INF directory,
   * overriding the packaged one.
   */
  private static void maybeUpdateWebXmlFile(Project project, CustDistSolrExtension solrExt) {
    project.copy {
      from new File(solrExt.custDistSolrConfigDir, "web.xml")
      into solrExt.custDistWebInfDir
    }
  }
}
