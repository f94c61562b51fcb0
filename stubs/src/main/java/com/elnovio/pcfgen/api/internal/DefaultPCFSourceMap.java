/*
 * Stand-in for the maker's PCF source map, which is not served: indexes the *.pcf files (XML, one
 * page configuration each, named by file) and *.properties display keys under the given paths.
 */
package com.elnovio.pcfgen.api.internal;

import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.simplexml.api.IXmlElement;
import com.elnovio.stubs.SimpleXmlElement;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultPCFSourceMap {
  private final String appCode;
  private final Path basePath;
  private final Path pebblesConfigPath;
  private final ProgressMonitor monitor;
  private final Map<String, Path> pcfFiles = new TreeMap<>();
  private final Properties pebblesConfig = new Properties();
  private final Properties displayKeys = new Properties();

  public DefaultPCFSourceMap(String appCode, Path basePath, List<Path> paths, Path pebblesConfigPath, ProgressMonitor monitor) throws IOException {
    this.appCode = appCode;
    this.basePath = basePath;
    this.pebblesConfigPath = pebblesConfigPath;
    this.monitor = monitor;
    for (Path path : paths) {
      List<Path> files;
      try (Stream<Path> walk = Files.walk(path)) {
        files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
      }
      for (Path file : files) {
        String name = file.getFileName().toString();
        if (name.endsWith(".pcf")) {
          pcfFiles.put(name.substring(0, name.length() - 4), file);
        } else if (name.endsWith(".properties")) {
          load(displayKeys, file);
        }
      }
    }
    if (pebblesConfigPath != null && Files.isRegularFile(pebblesConfigPath)) {
      load(pebblesConfig, pebblesConfigPath);
    }
  }

  private static void load(Properties props, Path file) throws IOException {
    try (Reader reader = Files.newBufferedReader(file)) {
      props.load(reader);
    }
  }

  public String getAppCode() { return appCode; }

  public Path getBasePath() { return basePath; }

  public Path getPebblesConfigPath() { return pebblesConfigPath; }

  public ProgressMonitor getMonitor() { return monitor; }

  /** The ids of the PCF files under this map's own paths. */
  public Collection<String> getPcfIds() { return pcfFiles.keySet(); }

  /** The top-level elements of the PCF file with this id, or null when this map has no such file. */
  public List<IXmlElement> loadNode(String pcfId) {
    Path file = pcfFiles.get(pcfId);
    try {
      return file == null ? null : SimpleXmlElement.parse(file).getChildren();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private List<IXmlElement> elements(String elementName) {
    return pcfFiles.keySet().stream().flatMap(id -> loadNode(id).stream())
        .filter(e -> e.getName().equals(elementName)).collect(Collectors.toList());
  }

  private static List<String> targets(IXmlElement group) {
    return group.getChildren().stream().filter(e -> e.getName().equals("LocationRef"))
        .map(e -> e.getAttributeValue("location")).collect(Collectors.toList());
  }

  public Collection<String> getLocationGroupsForLocation(String locationId) {
    return elements("LocationGroup").stream().filter(g -> targets(g).contains(locationId))
        .map(g -> g.getAttributeValue("id")).collect(Collectors.toList());
  }

  public Collection<String> getChildLocationsForLocation(String locationId) {
    List<String> children = new ArrayList<>();
    elements("LocationGroup").stream().filter(g -> locationId.equals(g.getAttributeValue("id")))
        .forEach(g -> children.addAll(targets(g)));
    return children;
  }

  private IXmlElement template(String kind, String elementName) {
    return elements(kind).stream().filter(e -> elementName.equals(e.getAttributeValue("id"))).findFirst().orElse(null);
  }

  public IXmlElement getInputTemplate(String elementName) {
    return template("InputTemplate", elementName);
  }

  public IXmlElement getCellTemplate(String elementName) {
    return template("CellTemplate", elementName);
  }

  public String getPCFConfigurationParameter(String key) {
    return pebblesConfig.getProperty(key);
  }

  public boolean isNoArgumentDisplayKey(String displayKeyName) {
    String value = displayKeys.getProperty(displayKeyName);
    return value != null && !value.contains("{0}");
  }
}
