/*
 * Stand-in for the maker's XML schema code generator, which is not served: every top-level
 * xs:element of the *.xsd files found in the schema paths, the source root and the schema jar
 * becomes a class xsd.<schema name>.<Element> that is compiled into the classes directory.
 * A schema that cannot be read is reported to the monitor as an error.
 */
package gw.internal.xml.codegen;

import com.elnovio.pl.codegen.api.ProgressMonitor;
import com.elnovio.simplexml.api.IXmlElement;
import com.elnovio.stubs.SimpleXmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class XmlCodeGenerator {
  private final Builder b;

  private XmlCodeGenerator(Builder builder) {
    this.b = builder;
  }

  public static Builder builder() {
    return new Builder();
  }

  public void generate() throws IOException {
    List<Path> roots = new ArrayList<>(b.schemaPaths);
    if (b.sourceRoot != null) {
      roots.add(b.sourceRoot);
    }
    List<String> sources = new ArrayList<>();
    for (Path root : roots) {
      List<Path> schemas;
      try (Stream<Path> walk = Files.walk(root)) {
        schemas = walk.filter(p -> p.toString().endsWith(".xsd")).sorted().collect(Collectors.toList());
      }
      for (Path schema : schemas) {
        try {
          sources.addAll(generate(SimpleXmlElement.parse(schema), schema.getFileName().toString()));
          if (b.copyResources) {
            Files.createDirectories(b.outputClassesDir);
            Files.copy(schema, b.outputClassesDir.resolve(schema.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          }
        } catch (IOException e) {
          b.monitor.error(e.getMessage());
        }
      }
    }
    if (b.schemaJar != null) {
      try (JarFile jar = new JarFile(b.schemaJar.toFile())) {
        for (JarEntry entry : Collections.list(jar.entries())) {
          if (entry.getName().endsWith(".xsd")) {
            sources.addAll(generate(SimpleXmlElement.parse(jar.getInputStream(entry), entry.getName()),
                entry.getName().substring(entry.getName().lastIndexOf('/') + 1)));
          }
        }
      }
    }
    if (sources.isEmpty()) {
      return;
    }
    Files.createDirectories(b.outputClassesDir);
    List<String> args = new ArrayList<>(java.util.Arrays.asList("-d", b.outputClassesDir.toString(), "-classpath",
        b.classPath.stream().map(Path::toString).collect(Collectors.joining(java.io.File.pathSeparator))));
    args.addAll(sources);
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null || compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
      b.monitor.error("Compiling the generated sources failed");
    } else if (b.jar) {
      writeJar();
    }
  }

  private List<String> generate(IXmlElement schema, String fileName) throws IOException {
    String packageName = "xsd." + fileName.replace(".xsd", "").replaceAll("[^A-Za-z0-9]", "_").toLowerCase();
    List<String> sources = new ArrayList<>();
    for (IXmlElement element : schema.getChildren()) {
      String name = element.getAttributeValue("name");
      if (!element.getName().equals("element") || name == null) {
        continue;
      }
      Map<String, String> constants = new LinkedHashMap<>();
      constants.put("NAME", name);
      constants.put("NAMESPACE", String.valueOf(schema.getAttributeValue("targetNamespace")));
      String type = element.getAttributeValue("type");
      if (type != null) {
        constants.put("TYPE", b.additionalMappedTypes.getOrDefault(type, type));
      }
      String className = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      sources.add(SimpleXmlElement.writeClass(b.outputSourcesDir, packageName, className, constants).toString());
      if (b.verbose) {
        b.monitor.info("Generated " + packageName + "." + className);
      }
    }
    return sources;
  }

  private void writeJar() throws IOException {
    Path jarFile = b.outputClassesDir.resolveSibling(b.outputClassesDir.getFileName() + ".jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jarFile)); Stream<Path> walk = Files.walk(b.outputClassesDir)) {
      for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
        out.putNextEntry(new JarEntry(b.outputClassesDir.relativize(file).toString().replace('\\', '/')));
        Files.copy(file, (OutputStream) out);
        out.closeEntry();
      }
    }
  }

  public static class Builder {
    private Path outputClassesDir;
    private Path outputSourcesDir;
    private Path sourceRoot;
    private List<Path> classPath = Collections.emptyList();
    private List<Path> schemaPaths = Collections.emptyList();
    private Map<String, String> additionalMappedTypes = Collections.emptyMap();
    private String genTarget;
    private String displayPropertiesUri;
    private boolean gradle;
    private ProgressMonitor monitor;
    private Path schemaJar;
    private boolean jar;
    private boolean copyResources;
    private boolean verbose;
    private String locale;

    public Builder withOutputClassesDir(Path dir) { outputClassesDir = dir; return this; }

    public Builder withOutputSourcesDir(Path dir) { outputSourcesDir = dir; return this; }

    public Builder withSourceRoot(Path root) { sourceRoot = root; return this; }

    public Builder withClassPath(List<Path> paths) { classPath = paths; return this; }

    public Builder withSchemaPaths(List<Path> paths) { schemaPaths = paths; return this; }

    public Builder withAdditionalMappedTypes(Map<String, String> types) {
      if (types != null) {
        additionalMappedTypes = types;
      }
      return this;
    }

    public Builder withGenTarget(String target) { genTarget = target; return this; }

    public Builder withDisplayPropertiesUri(String uri) { displayPropertiesUri = uri; return this; }

    public Builder withGradle(boolean value) { gradle = value; return this; }

    public Builder withMonitor(ProgressMonitor value) { monitor = value; return this; }

    public Builder withSchemaJar(Path value) { schemaJar = value; return this; }

    public Builder withJar(boolean value) { jar = value; return this; }

    public Builder withCopyResources(boolean value) { copyResources = value; return this; }

    public Builder withVerbose(boolean value) { verbose = value; return this; }

    public Builder withLocale(String value) { locale = value; return this; }

    public XmlCodeGenerator build() {
      if (outputClassesDir == null || outputSourcesDir == null) {
        throw new IllegalStateException("The output directories must be set");
      }
      return new XmlCodeGenerator(this);
    }
  }
}
