/*
 * Assembles a per-application Solr package zip: it downloads and unpacks an Apache Solr archive
 * into a temp directory, copies its launch scripts (patched line by line), server files and
 * libraries into the extension's work directory, and builds one shared core-config template from
 * which every core is stamped. The steps in buildSolr share state through the SolrExtension:
 * apacheSolrDir and docTemplateDir are set by earlier steps and read by later ones, so the call
 * order matters. Temporary directories are added to cleanupList and deleted in a finally block.
 * JDBC drivers are grouped into lib subfolders by DriverToFolderProcessor and resolved through
 * detached configurations.
 */
package com.elnovio.gradle.solr.helpers

import com.elnovio.gradle.solr.extensions.BaseSolrExtension
import com.elnovio.gradle.solr.extensions.SolrExtension
import com.elnovio.gradle.solr.plugins.SolrDevTaskPlugin

import groovy.text.SimpleTemplateEngine

import java.nio.charset.Charset
import java.nio.file.Files

import org.apache.tools.ant.filters.FixCrLfFilter
import org.apache.tools.ant.filters.ReplaceTokens
import org.apache.tools.ant.taskdefs.FixCRLF
import org.apache.tools.ant.types.EnumeratedAttribute
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler

/**
 * Helper class for configuring PL Solr dev tasks
 */
public class SolrDevTaskHelper {

  static def SOLR_CMD_DEFS = '''\r
\r
@REM ExampleCo: FIND and TIMEOUT conflict with similar commands from CYGWIN\r
@REM so explicitly reference the windows versions here.\r
set FIND_CMD=%SYSTEMROOT%\\system32\\find.exe\r
set TIMEOUT_CMD=%SYSTEMROOT%\\system32\\timeout.exe'''

  /**
   * Replaces the 'REM set SOLR_HOME=' line of solr.in.cmd: it resolves ../solr next to the script
   * to an absolute path via pushd and delayed !CD! expansion, then chains 'set' after endlocal on
   * the same line so SOLR_HOME survives the local scope.
   */
  static def SET_SOLR_HOME_CMD = '''setlocal enabledelayedexpansion\r
set SDIR=%~dp0\r
if "%SDIR:~-1%"=="" set SDIR=%SDIR:~0,-1%\r
if exist "%SDIR%"\\..\\solr (\r
  pushd "%SDIR%"\\..\\solr\r
  set TMP_SOLR_HOME=!CD!\r
  popd\r
)\r
endlocal && set SOLR_HOME=%TMP_SOLR_HOME%'''

  /**
   * Prefixed to the 'set JVM=java' line of the copied zkcli scripts, so their variables stay local
   * to the script.
   */
  static def SETLOCAL_CMD = 'setlocal\r\n'

  /**
   * Replaces the '#SOLR_HOME=' line of solr.in.sh with a relative path.
   */
  static def SET_SOLR_HOME_SH = 'SOLR_HOME=../solr'

  static void buildSolr(final Project project, SolrExtension solrExt) {
    // Stops quietly, with no cleanup needed, when the app code is excluded or has no Solr config.
    if (!canBuild(solrExt, solrExt.destDir)) {
      return
    }
    try {
      createRequiredDirectories(solrExt)
      solrExt.apacheSolrDir = getApacheSolrFromTh(project, solrExt)
      // The parent is the temp directory created by getApacheSolrFromTh, so the whole download
      // area is removed in the finally block.
      solrExt.cleanupList << solrExt.apacheSolrDir.parentFile
      copySolrAndDependencyFiles(project, solrExt)
      solrExt.docTemplateDir = createSolrDocTemplate(project, solrExt)
      solrExt.cleanupList << solrExt.docTemplateDir
      buildConfigurationForEachDocType(project, solrExt)
      copyReadmeFile(project, solrExt)
      createSolrXmlFile(solrExt)
      copyConfigFiles(project, solrExt)
      copySolrConfigFiles(project, solrExt)
      createSolrZip(project, solrExt)
    }
    finally {
      // Remove temporary files and directories, whether or not the build succeeded
      solrExt.cleanupList.each {
        // Directories need deleteDir because File.delete fails on a non-empty directory.
        it.isDirectory() ? it.deleteDir() : it.delete()
      }
    }
  }

  /**
   * Returns false for 'ph' and 'th', true for the fixed list without touching the disk, and
   * otherwise true only if dir/<appCode>/config/solr exists; for example, an app code 'bc' whose
   * config/solr folder is absent is skipped.
   */
  private static boolean canBuild(BaseSolrExtension solrExt, File dir) {
    def appCode = solrExt.appCode
    if (['ph', 'th'].contains(appCode)) {
      println "Solr build not applicable for ${appCode}"
      return false
    }
    if (['ab', 'cc', 'pc', 'px'].contains(appCode)) {
      return true
    }
    def solrConfigDir = new File(dir, "${appCode}/config/solr")
    if (!solrConfigDir.exists()) {
      println "Solr build is not applicable for ${appCode}"
      return false
    }
    true
  }

  private static void createRequiredDirectories(SolrExtension solrExt) {
    Files.createDirectories(solrExt.solrDir.toPath())
  }

  private static File getApacheSolrFromTh(final Project project, SolrExtension solrExt) {
    def apacheSolrZipName = "${solrExt.solrDistName}.zip"
    // The URL is a plain concatenation, so solrDistUrl must end with a separator.
    def apacheSolrRemoteZipUrl = new URL("${solrExt.solrDistUrl}${apacheSolrZipName}")
    File tmpDir = Files.createTempDirectory("solrArchive").toFile()
    def apacheSolrLocalZipFile = new File(tmpDir, apacheSolrZipName)
    project.ant.get(src: apacheSolrRemoteZipUrl, dest: apacheSolrLocalZipFile)

    // And unzip it locally
    def apacheSolrLocallyExploded = new File(tmpDir, solrExt.solrDistName)
    apacheSolrLocallyExploded.deleteDir()
    project.ant.unzip(src: apacheSolrLocalZipFile, dest: tmpDir)

    apacheSolrLocalZipFile.delete()

    // Assumes the archive's top-level folder is named exactly solrDistName; otherwise later copies
    // read from a missing directory.
    return apacheSolrLocallyExploded
  }

  private static void copySolrAndDependencyFiles(final Project project, SolrExtension solrExt) {
    // The four launch scripts are excluded here because they are copied again below with patches,
    // and server/solr and server/scripts are left out because cores and scripts are laid out
    // differently.
    project.copy {
      from solrExt.apacheSolrDir
      into solrExt.workDir
      include 'bin/**'
      exclude 'bin/solr.cmd'
      exclude 'bin/solr.in.cmd'
      exclude 'bin/solr'
      exclude 'bin/solr.in.sh'
      include 'server/**'
      exclude 'server/solr/**'
      exclude 'server/scripts/**'
    }

    project.copy {
      from "${solrExt.apacheSolrDir}/bin/solr.cmd"
      into "${solrExt.workDir}/bin"
      // Filters run in order on each line: first the definitions are appended after '@echo off',
      // then find and timeout calls are rerouted to those variables, then the log4j path is
      // pointed at bin.
      filter {line -> line.equals('@echo off') ? line + SOLR_CMD_DEFS : line}
      filter {line -> line.replace('find "', '%FIND_CMD% "')}
      filter {line -> line.replace('timeout /T', '%TIMEOUT_CMD% /T')}
      filter {line -> line.replace('%DEFAULT_SERVER_DIR%\\scripts\\cloud-scripts\\log4j.properties', '%DEFAULT_SERVER_DIR%\\..\\bin\\log4j.properties')}
      // Forces CRLF on every line, including the last, so the embedded and original line endings
      // agree.
      filter(eol: FixCrLfFilter.CrLf.CRLF, fixlast: true, FixCrLfFilter)
      filteringCharset = 'UTF-8'
    }

    project.copy {
      from "${solrExt.apacheSolrDir}/bin/solr.in.cmd"
      into "${solrExt.workDir}/bin"
      filter {line -> line.equals('REM set SOLR_HOME=') ? SET_SOLR_HOME_CMD : line}
      filter(eol: FixCrLfFilter.CrLf.CRLF, fixlast: true, FixCrLfFilter)
      filteringCharset = 'UTF-8'
    }

    project.copy {
      from "${solrExt.apacheSolrDir}/bin/solr"
      into "${solrExt.workDir}/bin"
      filter {line -> line.replace('$DEFAULT_SERVER_DIR/scripts/cloud-scripts/log4j.properties', '$DEFAULT_SERVER_DIR/../bin/log4j.properties')}
      filter(eol: FixCrLfFilter.CrLf.LF, fixlast: true, FixCrLfFilter)
      filteringCharset = 'UTF-8'
    }

    project.copy {
      from "${solrExt.apacheSolrDir}/bin/solr.in.sh"
      into "${solrExt.workDir}/bin"
      filter {line -> line.equals('#SOLR_HOME=') ? SET_SOLR_HOME_SH : line}
      filter(eol: FixCrLfFilter.CrLf.LF, fixlast: true, FixCrLfFilter)
      filteringCharset = 'UTF-8'
    }

    project.copy {
      from "${solrExt.apacheSolrDir}/server/scripts/cloud-scripts"
      into "${solrExt.workDir}/bin"
      // Renames zkcli.sh to gwzkcli.sh (the group keeps the extension); the path filters
      // compensate for moving the scripts from server/scripts/cloud-scripts into bin, so two
      // levels up becomes ../server.
      rename('zkcli(.+)', 'gwzkcli$1')
      filter {line -> line.equals('set JVM=java') ? SETLOCAL_CMD + line : line}
      filter {line -> line.replace('$sdir/../../', '$sdir/../server/')}
      filter {line -> line.replace('%SDIR%\\..\\..\\', '%SDIR%\\..\\server\\')}
      filteringCharset = 'UTF-8'
    }

    project.copy {
      // Copied after the Solr scripts, so module files with the same name overwrite them.
      from "${solrExt.solrPlModuleDir}/config/solr/bin"
      into "${solrExt.workDir}/bin"
    }

    // Runs after all bin copies, so module-supplied .bat and .sh files get the right line endings
    // too.
    project.ant.fixcrlf(srcdir: "${solrExt.workDir}", includes: 'bin/*.bat', eol: EnumeratedAttribute.getInstance(FixCRLF.CrLf, 'crlf'))
    project.ant.fixcrlf(srcdir: "${solrExt.workDir}", includes: 'bin/*.sh', eol: EnumeratedAttribute.getInstance(FixCRLF.CrLf, 'lf'))

    project.copy {
      from solrExt.apacheSolrDir
      into "${solrExt.workDir}/info"
      include '*.txt'
    }

    project.ant.zip(destFile: new File(solrExt.workDir, 'info/licenses.zip'), basedir: new File(solrExt.apacheSolrDir, 'licenses'), update: false)

    project.copy {
      // find returns only the first matching jar, so just one solr-ext jar is copied.
      from project.configurations.getByName(SolrDevTaskPlugin.SOLR_EXT_MODULE_DEPENDENCY_CONFIG_NAME).find {
        it.name.startsWith('solr-ext') && it.name.endsWith('.jar')
      }
      into solrExt.webInfLibDir
    }

    project.copy {
      from project.configurations.getByName(SolrDevTaskPlugin.SOLR_LIB_PHONE_NO_DEP_CONFIG_NAME)
      into solrExt.webInfLibDir
    }

    project.copy {
      from new File(solrExt.apacheSolrDir, 'dist')
      include 'solr-dataimporthandler**'
      exclude 'solr-dataimporthandler-extras**'
      include 'solr-velocity**'
      into solrExt.webInfLibDir
    }

    project.copy {
      from(new File(solrExt.apacheSolrDir, 'contrib/velocity/lib')) { include '*.jar' }
      into solrExt.webInfLibDir
    }

    project.copy {
      from new File(solrExt.solrConfigDir, 'web.xml')
      into solrExt.webInfDir
    }
  }

  private static File createSolrDocTemplate(final Project project, SolrExtension solrExt) {
    File docTemplateDir = Files.createTempDirectory('solr-doc-template').toFile()

    project.copy {
      from "${solrExt.apacheSolrDir}/server/solr/configsets/sample_techproducts_configs/conf"
      into docTemplateDir
      exclude '**managed**'
      exclude 'elevate.xml'
      exclude 'solrconfig.xml'
      exclude 'clustering/**'
      exclude 'xslt/**'
    }

    project.copy {
      from(new File(solrExt.solrPlModuleDir, 'config/solr')) {
        exclude 'zoo.cfg'
        exclude '**security.json'
        exclude 'bin/**'
      }
      into docTemplateDir
    }

    project.copy {
      from(new File(solrExt.solrPlModuleDir, 'res')) { include 'log4j.properties' }
      filter(tokens: [LOGFILE_NAME: 'solr-batchload.log'], ReplaceTokens)
      into docTemplateDir
    }

    createSchemaXmlForDocTemplate(docTemplateDir)

    docTemplateDir
  }

  private static void buildConfigurationForEachDocType(final Project project, SolrExtension solrExt) {
    // Creates one core per config subdirectory and store suffix, named directory name plus suffix;
    // a folder 'contact' with suffix '_x' gives solrDir/contact_x/conf.
    for (File sourceDocDir in solrExt.solrConfigSubDirs) {
      for (suffix in solrExt.storeSuffixes) {
        // Apps in appsNotRequiringArchiving get no core for the archive suffix.
        if (solrExt.appsNotRequiringArchiving.contains(solrExt.appCode) && suffix == solrExt.archiveStoreSuffix) {
          continue
        }
        def docType = sourceDocDir.name + suffix
        def docTypeDir = new File(solrExt.solrDir, docType)
        def targetDocDir = new File(docTypeDir, 'conf')
        // Copies run from generic to specific: template, module solrconfig.xml, the app's
        // solrserver-config.xml and solrconfig.xml, then the document folder, so later files
        // overwrite earlier ones.
        project.copy {
          from solrExt.docTemplateDir
          into targetDocDir
        }
        project.copy {
          from new File(solrExt.solrPlModuleDir, 'config/solr/solrconfig.xml')
          into targetDocDir
        }
        project.copy {
          from new File(solrExt.solrConfigDir, 'solrserver-config.xml')
          from new File(solrExt.solrConfigDir, 'solrconfig.xml')
          into targetDocDir
        }
        project.copy {
          from sourceDocDir
          into targetDocDir
        }
        // core.properties goes into the core directory itself, next to conf, not inside it.
        createCoreProperties(solrExt.appCode, docType, docTypeDir)
      }
    }
  }

  private static void createSchemaXmlForDocTemplate(final File docTemplateDir) {
    generateFromTemplate('schemaXml', null, 'schema.xml', docTemplateDir)
  }

  private static void createCoreProperties(final String appCode, final String docType, final File coreDir) {
    generateFromTemplate('corePropertiesFile', [appCode: appCode, docType: docType], 'core.properties', coreDir)
  }

  private static void createSolrXmlFile(SolrExtension solrExt) {
    generateFromTemplate('solrXmlFile', [appCode: solrExt.appCode], 'solr.xml', solrExt.solrDir)
  }

  private static void generateFromTemplate(final String template, final Map params, final String target, final File targetDir) {
    def content = new SimpleTemplateEngine().createTemplate(SolrDevTaskHelper.getResource("/solrTaskTemplates/${template}.tmpl")).make(params).toString()
    writeContent(target, targetDir, content)
  }

  private static void copyReadmeFile(final Project project, SolrExtension solrExt) {
    project.copy {
      from new File(solrExt.solrPlModuleDir, 'README.txt')
      // ReplaceTokens substitutes @APP_CODE@ in the README with the application code.
      filter(tokens: [APP_CODE: solrExt.getAppCode()], ReplaceTokens)
      into solrExt.workDir
    }
  }

  private static void copyConfigFiles(final Project project, SolrExtension solrExt) {
    // These are the files left out of the doc template; they belong at the Solr home root rather
    // than in each core.
    project.copy {
      from(new File(solrExt.solrPlModuleDir, 'config/solr')) {
        include 'zoo.cfg'
        include '**security.json'
      }
      into solrExt.solrDir
    }
  }

  private static void copySolrConfigFiles(final Project project, SolrExtension solrExt) {
    project.copy {
      // Again only the first matching solr*.jar is copied.
      from project.configurations.getByName(SolrDevTaskPlugin.SOLR_MODULE_DEPENDENCY_CONFIG_NAME).find {
        it.name.startsWith('solr') && it.name.endsWith('.jar')
      }
      into solrExt.workLibDir
    }

    project.copy {
      from project.configurations.getByName(SolrDevTaskPlugin.SOLR_LIB_DEP_CONFIG_NAME) {
        exclude('solr-lib-group-*.jar')
      }
      into solrExt.workLibDir
    }

    Map<String, List<String>> folderToDriversMap = DriverToFolderProcessor.process(solrExt.jdbcDrivers)

    DependencyHandler handler = project.getDependencies()
    folderToDriversMap.entrySet().each { em ->
      Dependency[] driverDeps = em.value.collect { handler.create(it) }.toArray(new Dependency[0])
      def detachedConfig = project.getConfigurations().detachedConfiguration(driverDeps)
      project.copy {
        from detachedConfig
        into "${solrExt.workLibDir}${em.key}"
      }
    }

    if (solrExt.appSolrJarDir.exists()) {
      // The app jar is copied only if a jar named for this project version exists.
      def appSolrJarName = "${solrExt.appCode}-solr-${project.version}.jar"
      if (new File(solrExt.appSolrJarDir, appSolrJarName).exists()) {
        def appSolrJar = new File(solrExt.appSolrJarDir, appSolrJarName)
        project.copy {
          from appSolrJar
          into solrExt.workLibDir
        }
      }
    }
  }

  private static void createSolrZip(final Project project, SolrExtension solrExt) {
    // The template zip is written inside workDir first so the outer package includes it.
    project.ant.zip(destFile: new File(solrExt.workDir, 'doc-template.zip'), basedir: solrExt.docTemplateDir, update: false)
    project.ant.zip(destFile: new File(solrExt.destDir, "${solrExt.appCode}-gwsolr.zip"), basedir: solrExt.workDir, update: false)
    // destDir/work is queued for deletion only after both zips are written.
    solrExt.cleanupList << new File(solrExt.destDir, 'work')
    project.logger.lifecycle "Solr package generated at ${new File(solrExt.destDir, "${solrExt.appCode}-gwsolr.zip").canonicalPath}"
  }

  private static void writeContent(final String fileName, final File dir, final String content) {
    // Files.write creates the file or truncates an existing one, which lets the generated
    // schema.xml replace a copied one.
    Files.write(new File(dir, fileName).toPath(), content.getBytes(Charset.forName("UTF-8")))
  }

  /**
   * Groups the configured JDBC drivers into target folders; drivers with a ".java11" variant
   * are split into "/java8" and "/java11", the rest go into "/".
   */
  public static class DriverToFolderProcessor {
    /**
     * Maps a driver key to a dependency notation; keys ending in ".java11" mark the Java 11
     * variant of the key without that suffix.
     */
    private final Map<String, String> _jdbcDrivers
    private final Map<String, List<String>> _folderToDriversMap = new HashMap<>()

    private DriverToFolderProcessor(Map<String, String> jdbcDrivers) {
      this._jdbcDrivers = jdbcDrivers
    }

    public static Map<String, List<String>> process(Map<String, String> jdbcDrivers) {
      // A new instance per call, since the folder map accumulates across addDriver calls.
      new DriverToFolderProcessor(jdbcDrivers).execute()
    }

    private Map<String, List<String>> execute() {
      // Given keys 'db' and 'db.java11' plus 'other', this yields '/java8' -> [value of db],
      // '/java11' -> [value of db.java11] and '/' -> [value of other]; a '.java11' key with no
      // base key is ignored, and HashMap gives no folder order.
      _jdbcDrivers.keySet().stream().filter({ key -> !key.endsWith(".java11") }).forEach({ key ->
        if (_jdbcDrivers.get(key + ".java11") != null) {
          addDriver("/java8", key)
          addDriver("/java11", key + ".java11")
        } else {
          addDriver("/", key)
        }
      })
      _folderToDriversMap
    }

    private void addDriver(String folder, String driverKey) {
      // Creates the folder's list on first use and appends the driver's dependency notation.
      _folderToDriversMap.computeIfAbsent(folder, { new ArrayList<>() }).add(_jdbcDrivers.get(driverKey))
    }
  }
}
