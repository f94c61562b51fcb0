/*
 * Stand-in for the maker's localization code generator, which is not served: turns the keys of
 * the display*.properties files in the module's source roots into constants of gw.locale.DisplayKey.
 */
package com.elnovio.pl.localization.codegen;

import com.elnovio.pl.codegen.api.CodegenConfig;
import com.elnovio.stubs.SimpleXmlElement;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalizationCodegen {
  private final CodegenConfig config;

  public LocalizationCodegen(CodegenConfig config) {
    this.config = config;
  }

  public void generate() throws IOException {
    Map<String, String> keys = new TreeMap<>();
    for (Path root : config.getModule().getPaths()) {
      if (!Files.isDirectory(root)) {
        config.getMonitor().info("Skipping missing source root " + root);
        continue;
      }
      List<Path> files;
      try (Stream<Path> walk = Files.walk(root)) {
        files = walk.filter(p -> p.getFileName().toString().matches("display.*\\.properties")).sorted().collect(Collectors.toList());
      }
      for (Path file : files) {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
          props.load(reader);
        }
        // Locale variants (display_fr.properties) repeat the keys of display.properties.
        props.stringPropertyNames().forEach(key -> keys.put(key, key));
      }
    }
    SimpleXmlElement.writeClass(config.getOutputDir(), "gw.locale", "DisplayKey", keys);
    config.getMonitor().info("Generated " + keys.size() + " display keys");
  }
}
