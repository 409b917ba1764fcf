/*
 * JAXB-bound JsonLd mapping that extends ResourceItemToJsonLdMapping with an id pattern and a map
 * of attribute patterns. build passes the inherited forType and mappingCode, followed by these two
 * fields, to the runtime mapping of the same name.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.data;

import com.vmware.ph.client.api.commondataformat20.types.JsonLd;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceItemToJsonLdWithAttributesPatternMapping
      extends ResourceItemToJsonLdMapping {

   protected String idPattern;
   /**
    * Null when the XML gives none; passed to the runtime mapping as is.
    */
   protected Map<String, String> attributePatterns;

   public String getIdPattern() {
      return idPattern;
   }

   public Map<String, String> getAttributePatterns() {
      return attributePatterns;
   }

   @Override
   public Mapping<NamedPropertiesResourceItem, JsonLd> build() {
      return new com.vmware.ph.phservice.collector.internal.cdf.mapping.ResourceItemToJsonLdWithAttributesPatternMapping(
                  forType, mappingCode, idPattern, attributePatterns);
   }
}
