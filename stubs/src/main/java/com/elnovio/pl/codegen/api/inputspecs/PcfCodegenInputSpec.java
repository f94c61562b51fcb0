/*
 * Stand-in for the maker's codegen API, which is not served: only the members the executors call.
 */
package com.elnovio.pl.codegen.api.inputspecs;

import java.net.URI;

public interface PcfCodegenInputSpec extends PcfCodegenCommonInputSpec {
  boolean isFullCodegen();
  boolean isPcfTestCodegen();
  URI getDisplayPropertiesUri();
}
