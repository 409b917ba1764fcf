/*
 * Converts an XML DOM node into a Mapping whose input and output types the caller picks.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping;

import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;

import org.w3c.dom.Node;

public interface MappingParser {

   <IN, OUT> Mapping<IN, OUT> parse(Node node);

}
