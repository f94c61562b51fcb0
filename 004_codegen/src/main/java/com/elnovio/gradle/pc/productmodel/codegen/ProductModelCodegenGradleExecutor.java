/*
 * Runs the product model code generator for one Gradle input spec. accept hands the spec to
 * execute, which configures a ProductModelCodegen builder with the spec's output dir, project dir
 * and source roots and a logger-backed monitor, then generates. Generator exceptions and any
 * errors counted by the monitor both surface as RuntimeException.
 */
package com.elnovio.gradle.pc.productmodel.codegen;

import com.elnovio.pc.productmodel.codegen.ProductModelCodegen;
import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.pl.codegen.api.SystemOutMonitor;
import com.elnovio.pl.codegen.api.inputspecs.CodegenInputSpec;

import java.io.File;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class ProductModelCodegenGradleExecutor implements Consumer<CodegenInputSpec> {

  @Override
  public void accept(CodegenInputSpec inputSpec) {
    execute(inputSpec);
  }

  private static final Logger LOGGER = Logger.getLogger(ProductModelCodegenGradleExecutor.class.getName());

  private void execute(final CodegenInputSpec inputSpec) {
    // Only info is redirected to the logger; the monitor is kept in a variable so its error count
    // can be checked after generation.
    ProgressMonitor monitor = new SystemOutMonitor() {
      @Override
      public void info(String message) {
        LOGGER.info(message);
      }
    };
    ProductModelCodegen.Builder builder = ProductModelCodegen.builder();
    builder.withMonitor(monitor);
    builder.withOutputDir(inputSpec.getOutputDir().toPath());
    builder.withProjectDir(inputSpec.getProjectDir().toPath());
    // Each source root becomes its own withSourceRoot call; an empty list adds none.
    inputSpec.getSourceRoots().stream()
            .map(File::toPath)
            .forEach(builder::withSourceRoot);
    try {
      builder.build().generate();
    } catch (Exception e) {
      throw new RuntimeException("Failed to run product model code generator. Reason: " + e.getMessage(), e);
    }
    // Errors reported through the monitor do not throw, so they are checked here; two errors give
    // "2 error(s) occurred…".
    if (monitor.getErrorCount() != 0) {
      throw new RuntimeException(String.format("%d error(s) occurred during code generation. See log for details",
              monitor.getErrorCount()));
    }
  }

}
