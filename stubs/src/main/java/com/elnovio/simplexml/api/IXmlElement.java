/*
 * Stand-in for the maker's simple XML API, which is not served: a read-only XML element.
 */
package com.elnovio.simplexml.api;

import java.util.List;

public interface IXmlElement {
  /** The element's local name, without a namespace prefix. */
  String getName();

  String getAttributeValue(String name);

  List<IXmlElement> getChildren();
}
