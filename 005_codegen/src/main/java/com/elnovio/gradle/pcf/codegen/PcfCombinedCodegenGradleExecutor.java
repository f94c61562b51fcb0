/*
 * Runs one combined PCF code generation over all of a module's sources when given an input spec.
 * It builds a source map and gathers the generated directories of dependencies as other outputs.
 * When a PL jar is given, the jar is opened as a file system and its root is added to those
 * outputs. The configured generator then runs, and the jar file system is closed afterwards
 * whether or not generation succeeded.
 */
package com.elnovio.gradle.pcf.codegen;

import com.google.common.io.Closeables;
import com.elnovio.pcfgen.api.PCFCombinedCodegen;
import com.elnovio.pcfgen.api.internal.DefaultPCFSourceMap;
import com.elnovio.pl.codegen.api.CodegenConfig;
import com.elnovio.pl.codegen.api.DefaultCodegenConfig;
import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.pl.codegen.api.SystemOutMonitor;
import com.elnovio.pl.codegen.api.inputspecs.PcfCodegenInputSpec;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Runs combined PCF codegen for the main module.
 * Also see com.elnovio.gradle.pcf.codegen.Pcf4TestCodegenGradleExecutor
 */
public class PcfCombinedCodegenGradleExecutor implements Consumer<PcfCodegenInputSpec> {

    @Override
    public void accept(PcfCodegenInputSpec inputSpec) {
        generatePcfSources(inputSpec);
    }

  private void generatePcfSources(PcfCodegenInputSpec inputSpec) {
      FileSystem plJarFs = null;
      try {
        ProgressMonitor monitor = new SystemOutMonitor();
        DefaultPCFSourceMap sourceMap = PcfCodegenUtil.createPCFSourceMap(monitor, inputSpec);
        List<Path> otherOutputs = PcfCodegenUtil.convertFilesToPaths(inputSpec.getGeneratedDirsOfDependencies());
        if (Objects.nonNull(inputSpec.getPlJar())) {
          // With a null class loader, only installed providers are used to open the jar, such as
          // the zip file system.
          plJarFs = FileSystems.newFileSystem(inputSpec.getPlJar().toPath(), (ClassLoader) null);
          otherOutputs.add(plJarFs.getPath("/"));
        }
        generateForMainModule(inputSpec, otherOutputs, monitor, sourceMap);
      } catch (IOException ex) {
        // IOException is wrapped because Consumer.accept cannot declare checked exceptions.
        throw new RuntimeException(ex);
      } finally {
        try {
          // Closeables.close accepts null, which covers specs with no jar. Passing true logs and
          // swallows close failures.
          Closeables.close(plJarFs, true);
        } catch (IOException e) {
          // ignore
        }
      }
    }

  private void generateForMainModule( PcfCodegenInputSpec inputSpec, List<Path> otherOutputs, ProgressMonitor monitor, DefaultPCFSourceMap sourceMap ) throws IOException
      {
      CodegenConfig config = new DefaultCodegenConfig();
        config.setOutputDir(inputSpec.getOutputDir().toPath());
        config.setMonitor(monitor);
        config.put("sourceMap", sourceMap);
        config.setRebuild(true);
        config.put( "otherOutputs", otherOutputs );
        config.put( "fullCodegen", inputSpec.isFullCodegen());
        config.put( "testCodegen", inputSpec.isPcfTestCodegen() );
        config.put( "appCode", inputSpec.getAppCode() );
        // A missing URI is stored as null rather than as a string.
        config.put( "displayPropertiesUri", Objects.nonNull( inputSpec.getDisplayPropertiesUri() ) ? inputSpec.getDisplayPropertiesUri().toString() : null );
        new PCFCombinedCodegen(config).generate();
      }

}
