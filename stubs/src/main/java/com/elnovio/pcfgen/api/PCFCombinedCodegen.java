/*
 * Stand-in for the maker's PCF code generator, which is not served: writes one class per PCF of
 * the source map (its location groups, child locations and element ids as constants) unless a
 * dependency's output already holds it, and reports LocationRefs that resolve to no PCF.
 */
package com.elnovio.pcfgen.api;

import com.elnovio.pcfgen.api.internal.DefaultPCFSourceMap;
import com.elnovio.pl.codegen.api.CodegenConfig;
import com.elnovio.simplexml.api.IXmlElement;
import com.elnovio.stubs.SimpleXmlElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PCFCombinedCodegen {
  private final CodegenConfig config;

  public PCFCombinedCodegen(CodegenConfig config) {
    this.config = config;
  }

  @SuppressWarnings("unchecked")
  public void generate() throws IOException {
    DefaultPCFSourceMap sourceMap = (DefaultPCFSourceMap) config.get("sourceMap");
    List<Path> otherOutputs = (List<Path>) config.get("otherOutputs");
    String packageName = config.get("packageName") != null ? (String) config.get("packageName") : "pcf";
    String classPath = packageName.replace('.', '/');
    for (String id : sourceMap.getPcfIds()) {
      Path existing = (otherOutputs == null ? Collections.<Path>emptyList() : otherOutputs).stream()
          .map(o -> o.resolve(classPath + "/" + id + ".java")).filter(Files::exists).findFirst().orElse(null);
      if (existing != null && !config.isRebuild()) {
        config.getMonitor().info("PCF " + id + " is generated in " + existing);
        continue;
      }
      Map<String, String> constants = new LinkedHashMap<>();
      constants.put("ID", id);
      constants.put("LOCATION_GROUPS", String.join(",", sourceMap.getLocationGroupsForLocation(id)));
      constants.put("CHILD_LOCATIONS", String.join(",", sourceMap.getChildLocationsForLocation(id)));
      for (IXmlElement element : sourceMap.loadNode(id)) {
        if (element.getAttributeValue("id") != null) {
          constants.put(element.getName() + "_" + element.getAttributeValue("id"), element.getAttributeValue("id"));
        }
        for (IXmlElement ref : element.getChildren()) {
          String target = ref.getAttributeValue("location");
          if (target != null && sourceMap.loadNode(target) == null) {
            config.getMonitor().error("PCF " + id + " refers to unknown location " + target);
          }
        }
      }
      SimpleXmlElement.writeClass(config.getOutputDir(), packageName, id, constants);
    }
  }
}
