package com.elnovio.gradle.pcf.codegen;

import com.google.common.io.Closeables;
import com.elnovio.pcfgen.api.PCFCombinedCodegen;
import com.elnovio.pcfgen.api.internal.DefaultPCFSourceMap;
import com.elnovio.pl.codegen.api.DefaultCodegenConfig;
import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.pl.codegen.api.SystemOutMonitor;
import com.elnovio.pl.codegen.api.inputspecs.Pcf4TestCodegenInputSpec;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Runs PCF codegen separately for each configured PCF source, each into its own package.
 * Also see com.elnovio.gradle.pcf.codegen.PcfCombinedCodegenGradleExecutor
 */
public class Pcf4TestCodegenGradleExecutor implements Consumer<Pcf4TestCodegenInputSpec> {

    @Override
    public void accept(Pcf4TestCodegenInputSpec inputSpec) {
        generatePcf4TestSources(inputSpec);
    }

  /**
     * Generates sources for each PCF source of the input spec into the output directory.
     * @param inputSpec a Pcf4TestCodegenInputSpec
     */
    private void generatePcf4TestSources(Pcf4TestCodegenInputSpec inputSpec) {
      FileSystem plJarFs = null;
      try {
        ProgressMonitor monitor = new SystemOutMonitor();
        DefaultPCFSourceMap baseMap = PcfCodegenUtil.createPCFSourceMap(monitor, inputSpec);
        List<Path> otherOutputs = PcfCodegenUtil.convertFilesToPaths(inputSpec.getGeneratedDirsOfDependencies());
        if (Objects.nonNull(inputSpec.getPlJar())) {
          // The jar is opened as a zip file system so its root can sit beside the dependency
          // output directories. The null class loader limits the lookup to installed providers.
          plJarFs = FileSystems.newFileSystem(inputSpec.getPlJar().toPath(), (ClassLoader) null);
          otherOutputs.add(plJarFs.getPath("/"));
        }
        List<String> pcfPackageList = inputSpec.getPcfPackages();
        List<Path> pcfPaths = PcfCodegenUtil.convertFilesToPaths(inputSpec.getPcfSources());
        // Package i belongs to source i. The assert runs only with -ea. A shorter package list
        // fails in get(i), and extra packages are ignored.
        assert pcfPackageList.size() == pcfPaths.size();
        // Now loop over the PCF sources using a custom source map to work on each individually, based on its
        // configured package location
        for (int i = 0, j = pcfPaths.size(); i < j; ++i) {
          // Each pass treats one PCF source as its own, while nodes from the other sources still
          // resolve through baseMap.
          DelegatingPCFSourceMap sourceMap = new DelegatingPCFSourceMap(baseMap, Arrays.asList(pcfPaths.get(i)));
          DefaultCodegenConfig config = new DefaultCodegenConfig();
          config.setOutputDir(inputSpec.getOutputDir().toPath());
          config.setMonitor(monitor);
          config.put("sourceMap", sourceMap);
          config.put("otherOutputs", otherOutputs);
          config.put("packageName", pcfPackageList.get(i));
          // Full and test codegen are always off here, whatever the input spec holds.
          config.put("fullCodegen", false);
          config.put("testCodegen", false);
          config.setRebuild(true);
          new PCFCombinedCodegen(config).generate();
        }
      } catch (IOException ex) {
        // Consumer.accept cannot throw checked exceptions, so the IOException is wrapped.
        throw new RuntimeException(ex);
      } finally {
        try {
          // Runs after every source is generated. plJarFs is null when no jar was given, and close
          // errors are swallowed.
          Closeables.close(plJarFs, true);
        } catch (IOException e) {
          // ignore
        }
      }
    }

}
