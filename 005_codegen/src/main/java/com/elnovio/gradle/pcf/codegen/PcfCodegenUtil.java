/*
 * Helpers shared by the PCF codegen executors. One builds the base source map from an input spec's
 * app code, project directory, source directories and optional config file; the other turns File
 * lists into Path lists.
 */
package com.elnovio.gradle.pcf.codegen;

import com.elnovio.pcfgen.api.internal.DefaultPCFSourceMap;
import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.pl.codegen.api.inputspecs.PcfCodegenCommonInputSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

final class PcfCodegenUtil {
  static DefaultPCFSourceMap createPCFSourceMap(ProgressMonitor monitor, PcfCodegenCommonInputSpec inputSpec) throws IOException {
    // A missing config file is passed on as a null path instead of failing.
    Path configPath = Objects.nonNull(inputSpec.getPebblesConfigFile()) ? inputSpec.getPebblesConfigFile().toPath() : null;
    List<Path> srcDirs = convertFilesToPaths(inputSpec.getSourceDirs());
    return new DefaultPCFSourceMap(inputSpec.getAppCode(),
    inputSpec.getProjectDir().toPath(), srcDirs, configPath, monitor);
  }

  static List<Path> convertFilesToPaths(List<File> files) {
    // Keeps the input order; an empty list gives an empty list.
    return files.stream().map(File::toPath).collect(Collectors.toList());
  }
}
