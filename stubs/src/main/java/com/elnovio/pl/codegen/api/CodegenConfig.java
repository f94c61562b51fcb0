/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api;

import java.nio.file.Path;

public interface CodegenConfig {
  void setOutputDir(Path outputDir);

  Path getOutputDir();

  void setMonitor(ProgressMonitor monitor);

  ProgressMonitor getMonitor();

  void setModule(DefaultCodegenModule module);

  DefaultCodegenModule getModule();

  void put(String key, Object value);

  Object get(String key);

  void setRebuild(boolean rebuild);

  boolean isRebuild();
}
