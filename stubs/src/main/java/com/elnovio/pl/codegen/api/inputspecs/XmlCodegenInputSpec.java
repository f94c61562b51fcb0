/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api.inputspecs;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

public interface XmlCodegenInputSpec {
  File getOutputClassesDir();
  File getOutputDir();
  File getSourceRoot();
  List<File> getClasspath();
  List<File> getSchemaPaths();
  Map<String, String> getAdditionalMappedTypes();
  String getGenTarget();
  URI getDisplayPropertiesUri();
}
