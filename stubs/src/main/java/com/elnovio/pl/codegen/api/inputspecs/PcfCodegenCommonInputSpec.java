/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api.inputspecs;

import java.io.File;
import java.util.List;

public interface PcfCodegenCommonInputSpec {
  File getPebblesConfigFile();
  List<File> getSourceDirs();
  String getAppCode();
  File getProjectDir();
  List<File> getGeneratedDirsOfDependencies();
  File getPlJar();
  File getOutputDir();
}
