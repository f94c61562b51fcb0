/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api.inputspecs;

import java.io.File;
import java.util.List;

public interface Pcf4TestCodegenInputSpec extends PcfCodegenCommonInputSpec {
  List<String> getPcfPackages();
  List<File> getPcfSources();
}
