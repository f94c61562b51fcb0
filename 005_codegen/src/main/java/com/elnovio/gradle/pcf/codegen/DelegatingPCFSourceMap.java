/*
 * Wraps an existing DefaultPCFSourceMap so that only a chosen set of source paths is scanned. PCF
 * nodes are looked up first among those paths and fall back to the base map when they are absent
 * there. Location groups, child locations, templates, configuration parameters and display-key
 * checks are all answered by the base map. The constructor copies the app code, base path, config
 * path and monitor from the base map, so only the searched paths differ.
 */
package com.elnovio.gradle.pcf.codegen;

import com.elnovio.pcfgen.api.internal.DefaultPCFSourceMap;
import com.elnovio.simplexml.api.IXmlElement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public class DelegatingPCFSourceMap extends DefaultPCFSourceMap
{
  private final DefaultPCFSourceMap _baseMap;

  public DelegatingPCFSourceMap(DefaultPCFSourceMap baseMap, List<Path> paths) throws IOException
  {
    super(baseMap.getAppCode(), baseMap.getBasePath(), paths, baseMap.getPebblesConfigPath(), baseMap.getMonitor());
    _baseMap = baseMap;
  }

  @Override
  public List<IXmlElement> loadNode(String pcfId)
  {
    List<IXmlElement> node = super.loadNode(pcfId);
    // A null result means the id was not found under the given paths, so the base map's lookup is
    // tried. If that also yields null, null is returned.
    return node != null ? node : _baseMap.loadNode(pcfId);
  }

  @Override
  public Collection<String> getLocationGroupsForLocation( String locationId )
  {
    return _baseMap.getLocationGroupsForLocation( locationId );
  }

  @Override
  public Collection<String> getChildLocationsForLocation( String locationId )
  {
    return _baseMap.getChildLocationsForLocation( locationId );
  }

  @Override
  public IXmlElement getInputTemplate(String elementName) {
    return _baseMap.getInputTemplate(elementName);
  }

  @Override
  public IXmlElement getCellTemplate(String elementName) {
    return _baseMap.getCellTemplate(elementName);
  }

  @Override
  public String getPCFConfigurationParameter(String key) {
    return _baseMap.getPCFConfigurationParameter(key);
  }

  @Override
  public boolean isNoArgumentDisplayKey(final String displayKeyName) {
    return _baseMap.isNoArgumentDisplayKey(displayKeyName);
  }
}
