/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DefaultCodegenModule {
  private final List<Path> paths;

  private DefaultCodegenModule(List<Path> paths) {
    this.paths = paths;
  }

  public static DefaultCodegenModule fromPaths(List<Path> paths) {
    return new DefaultCodegenModule(new ArrayList<>(paths));
  }

  public List<Path> getPaths() {
    return paths;
  }
}
