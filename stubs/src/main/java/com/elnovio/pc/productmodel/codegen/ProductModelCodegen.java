/*
 * Stand-in for the maker's product model code generator, which is not served: every *.xml file in
 * the source roots is a product (root attribute code) whose child codes become constants of
 * productmodel.<Code>; a product without a code is reported to the monitor as an error.
 */
package com.elnovio.pc.productmodel.codegen;

import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.simplexml.api.IXmlElement;
import com.elnovio.stubs.SimpleXmlElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProductModelCodegen {
  private final Builder builder;

  private ProductModelCodegen(Builder builder) {
    this.builder = builder;
  }

  public static Builder builder() {
    return new Builder();
  }

  public void generate() throws IOException {
    for (Path root : builder.sourceRoots) {
      List<Path> files;
      try (Stream<Path> walk = Files.walk(root)) {
        files = walk.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
      }
      for (Path file : files) {
        IXmlElement product = SimpleXmlElement.parse(file);
        String code = product.getAttributeValue("code");
        if (code == null || code.isEmpty()) {
          builder.monitor.error(builder.projectDir.relativize(file) + ": product has no code");
          continue;
        }
        Map<String, String> constants = new LinkedHashMap<>();
        constants.put("CODE", code);
        for (IXmlElement child : product.getChildren()) {
          if (child.getAttributeValue("code") != null) {
            constants.put(child.getName() + "_" + child.getAttributeValue("code"), child.getAttributeValue("code"));
          }
        }
        SimpleXmlElement.writeClass(builder.outputDir, "productmodel", code, constants);
        builder.monitor.info("Generated product " + code);
      }
    }
  }

  public static class Builder {
    private final List<Path> sourceRoots = new ArrayList<>();
    private ProgressMonitor monitor;
    private Path outputDir;
    private Path projectDir;

    public Builder withMonitor(ProgressMonitor monitor) {
      this.monitor = monitor;
      return this;
    }

    public Builder withOutputDir(Path outputDir) {
      this.outputDir = outputDir;
      return this;
    }

    public Builder withProjectDir(Path projectDir) {
      this.projectDir = projectDir;
      return this;
    }

    public Builder withSourceRoot(Path sourceRoot) {
      sourceRoots.add(sourceRoot);
      return this;
    }

    public ProductModelCodegen build() {
      return new ProductModelCodegen(this);
    }
  }
}
