/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api;

public class SystemOutMonitor implements ProgressMonitor {
  private int errorCount;

  @Override
  public void info(String message) {
    System.out.println(message);
  }

  @Override
  public void error(String message) {
    errorCount++;
    System.out.println("ERROR: " + message);
  }

  @Override
  public int getErrorCount() {
    return errorCount;
  }
}
