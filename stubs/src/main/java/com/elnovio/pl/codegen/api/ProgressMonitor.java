/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api;

public interface ProgressMonitor {
  void info(String message);

  void error(String message);

  int getErrorCount();
}
