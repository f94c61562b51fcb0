/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DefaultCodegenConfig implements CodegenConfig {
  private final Map<String, Object> values = new HashMap<>();
  private Path outputDir;
  private ProgressMonitor monitor = new SystemOutMonitor();
  private DefaultCodegenModule module;
  private boolean rebuild;

  public void setOutputDir(Path outputDir) { this.outputDir = outputDir; }

  public Path getOutputDir() { return outputDir; }

  public void setMonitor(ProgressMonitor monitor) { this.monitor = monitor; }

  public ProgressMonitor getMonitor() { return monitor; }

  public void setModule(DefaultCodegenModule module) { this.module = module; }

  public DefaultCodegenModule getModule() { return module; }

  public void put(String key, Object value) { values.put(key, value); }

  public Object get(String key) { return values.get(key); }

  public void setRebuild(boolean rebuild) { this.rebuild = rebuild; }

  public boolean isRebuild() { return rebuild; }
}
