/*
 * Part of the stand-ins for the maker's codegen libraries: parses an XML file into IXmlElements
 * and writes the generated Java classes.
 */
package com.elnovio.stubs;

import com.elnovio.simplexml.api.IXmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleXmlElement implements IXmlElement {
  private final Element element;

  private SimpleXmlElement(Element element) {
    this.element = element;
  }

  public static IXmlElement parse(InputStream in, String source) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return new SimpleXmlElement(factory.newDocumentBuilder().parse(in).getDocumentElement());
    } catch (Exception e) {
      throw new IOException(source + ": " + e.getMessage(), e);
    }
  }

  public static IXmlElement parse(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      return parse(in, file.toString());
    }
  }

  @Override
  public String getName() {
    return element.getLocalName();
  }

  @Override
  public String getAttributeValue(String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  @Override
  public List<IXmlElement> getChildren() {
    List<IXmlElement> children = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        children.add(new SimpleXmlElement((Element) n));
      }
    }
    return children;
  }

  /** Writes package.className under outputDir with one String constant per map entry. */
  public static Path writeClass(Path outputDir, String packageName, String className, Map<String, String> constants) throws IOException {
    StringBuilder src = new StringBuilder("package ").append(packageName).append(";\n\npublic final class ")
        .append(className).append(" {\n");
    constants.forEach((name, value) -> src.append("  public static final String ")
        .append(name.replaceAll("[^A-Za-z0-9_]", "_").toUpperCase()).append(" = \"")
        .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\";\n"));
    Path file = outputDir.resolve(packageName.replace('.', '/')).resolve(className + ".java");
    Files.createDirectories(file.getParent());
    return Files.write(file, src.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
  }
}
