/*
 * Collects generator settings through its setters, then on accept builds an XmlCodeGenerator from
 * the input spec's directories, classpath and schema paths together with those stored settings,
 * and runs it. The setters must be called before accept, because the builder reads the fields only
 * at that moment. Exceptions from building or generating are printed and recorded on the monitor,
 * so the monitor's error count is the one thing checked to decide whether the task fails.
 */
package com.elnovio.gradle.xml.codegen;

import com.elnovio.pl.codegen.api.SystemOutMonitor;
import com.elnovio.pl.codegen.api.inputspecs.XmlCodegenInputSpec;

import gw.internal.xml.codegen.XmlCodeGenerator;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public class XmlCodegenGradleExecutor implements Consumer<XmlCodegenInputSpec> {

  /**
   * XML Schema JAR.
   */
  private Path _schemaJar;

  @SuppressWarnings("WeakerAccess")
  public void setSchemaJar(File schemaJar) {
    // A null file leaves the previous value in place, which starts as null. A non-null file is
    // stored as an absolute path, so it no longer depends on the working directory.
    if (Objects.nonNull(schemaJar)) {
      _schemaJar = schemaJar.toPath().toAbsolutePath();
    }
  }

  /**
   * Locale passed to the code generator.
   */
  private String _locale;

  @SuppressWarnings("WeakerAccess")
  public void setLocale(String locale) {
    _locale = locale;
  }

  /**
   * Whether the code generator should produce a JAR of the output.
   */
  private boolean _jar = false;

  @SuppressWarnings("WeakerAccess")
  public void setJar(String jar) {
    if (Objects.nonNull(jar)) {
      // Boolean.parseBoolean returns true only for "true" in any letter case, so values like "yes"
      // or "1" turn the JAR off. A null value keeps the default of false.
      _jar = Boolean.parseBoolean(jar);
    }
  }

  /**
   * Enable verbose output
   */
  private boolean _verbose = false;

  @SuppressWarnings("WeakerAccess")
  public void setVerbose(String verbose) {
    if (Objects.nonNull(verbose)) {
      // As with the jar flag, null keeps the default and any text other than "true" turns verbose
      // output off.
      _verbose = Boolean.parseBoolean(verbose);
    }
  }

  /**
   * Whether the code generator should copy resources.
   */
  private boolean _copyResources = true;

  @SuppressWarnings("WeakerAccess")
  public void setCopyResources(boolean copyResources) {
    _copyResources = copyResources;
  }

  @Override
  public void accept(XmlCodegenInputSpec inputSpec) {
    executeXmlCodegen(inputSpec);
  }


  private static final Logger LOGGER = Logger.getLogger(XmlCodegenGradleExecutor.class.getName());

  /**
   * Generates XML classes using the XML Schema files in the provided <code>schemaPath</code>.
   *
   * @param inputSpec Object that provides specifications to be followed during the generation of the XML beans.
   */
  private void executeXmlCodegen(XmlCodegenInputSpec inputSpec) {
    // Only info is overridden, sending generator messages to the java.util.logging logger. The
    // other methods, including error, keep their SystemOutMonitor behaviour.
    SystemOutMonitor monitor = new SystemOutMonitor() {
      public void info(String message) {
        LOGGER.info(message);
      }
    };

    XmlCodeGenerator.Builder builder = XmlCodeGenerator.builder()
        .withOutputClassesDir(inputSpec.getOutputClassesDir().toPath())
        .withOutputSourcesDir(inputSpec.getOutputDir().toPath())
        .withSourceRoot(Objects.nonNull(inputSpec.getSourceRoot()) ? inputSpec.getSourceRoot().toPath() : null)
        .withClassPath(convertFilesToPaths(inputSpec.getClasspath()))
        .withSchemaPaths(convertFilesToPaths(inputSpec.getSchemaPaths()))
        .withAdditionalMappedTypes(inputSpec.getAdditionalMappedTypes())
        .withGenTarget(inputSpec.getGenTarget())
        .withDisplayPropertiesUri(Objects.nonNull(inputSpec.getDisplayPropertiesUri()) ? inputSpec.getDisplayPropertiesUri().toString() : null)
        .withGradle(true)
        .withMonitor(monitor)
        .withSchemaJar(_schemaJar)
        .withJar(_jar)
        .withCopyResources(_copyResources)
        .withVerbose(_verbose)
        .withLocale(_locale);

    try {
      runGenerate(builder);
    } catch (Exception e) {
      e.printStackTrace();
      monitor.error(e.getMessage());
    }

    // For example, two recorded errors produce "2 errors occurred during code generation. Check
    // the logs for details."
    if (monitor.getErrorCount() > 0) {
      throw new RuntimeException(String.format("%d errors occurred during code generation. Check the logs for details.",
          monitor.getErrorCount()));
    }
  }

  private void runGenerate(XmlCodeGenerator.Builder builder) throws Exception {
    XmlCodeGenerator codeGenerator = builder.build();
    codeGenerator.generate();
  }

  private static List<Path> convertFilesToPaths(List<File> files) {
    // Each File keeps its position in the list, and an empty list gives an empty path list.
    return files.stream().map(File::toPath).collect(Collectors.toList());
  }
}
