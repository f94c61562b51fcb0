/*
 * Runs the localization code generator for one input spec by building a config from the spec's
 * output directory and source roots, with progress reported to standard output, then calling
 * generate.
 */
package com.elnovio.gradle.localization.codegen;

import com.elnovio.pl.codegen.api.CodegenConfig;
import com.elnovio.pl.codegen.api.DefaultCodegenConfig;
import com.elnovio.pl.codegen.api.DefaultCodegenModule;
import com.elnovio.pl.codegen.api.SystemOutMonitor;
import com.elnovio.pl.codegen.api.inputspecs.CodegenInputSpec;
import com.elnovio.pl.localization.codegen.LocalizationCodegen;

import java.io.File;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class LocalizationCodegenGradleExecutor implements Consumer<CodegenInputSpec> {

  @Override
  public void accept(CodegenInputSpec inputSpec) {
    execute(inputSpec);
  }

  private static void execute(CodegenInputSpec inputSpec) {
    CodegenConfig config = new DefaultCodegenConfig();
    config.setOutputDir(inputSpec.getOutputDir().toPath());
    config.setMonitor(new SystemOutMonitor());
    // Each source root File is turned into a Path to build the module the generator reads from.
    config.setModule(DefaultCodegenModule.fromPaths(inputSpec.getSourceRoots().stream()
                                                        .map(File::toPath)
                                                        .collect(Collectors.toList())));
    try {
      new LocalizationCodegen(config).generate();
    } catch (Exception e) {
      // accept cannot throw checked exceptions, so any failure is rethrown unchecked, keeping its
      // message and cause.
      throw new RuntimeException(e.getMessage(), e);
    }
  }
}
