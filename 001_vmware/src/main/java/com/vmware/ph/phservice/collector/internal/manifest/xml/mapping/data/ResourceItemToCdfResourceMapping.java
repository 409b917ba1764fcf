/*
 * JAXB-bound moRefResultItemMapping element that adds a forType value to the resource type, id
 * pattern and attribute and relation patterns held by VelocityResourceMapping. build hands all
 * five values to the runtime mapping from NamedPropertiesResourceItem to Resource.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.data;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;
import com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.MappingBuilder;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "moRefResultItemMapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceItemToCdfResourceMapping extends VelocityResourceMapping
      implements MappingBuilder<NamedPropertiesResourceItem, Resource> {

   /**
    * Passed first to the runtime mapping; set either by JAXB from the XML or by the five-argument
    * constructor.
    */
   private String forType;

   public ResourceItemToCdfResourceMapping() {
      // required for JAXB
   }

   public ResourceItemToCdfResourceMapping(String forType,
         String resourceType, String idPattern,
         Map<String, String> attributes, Map<String, String> relations) {
      super(resourceType, idPattern, attributes, relations);
      this.forType = forType;
   }

   public String getForType() {
      return forType;
   }

   @Override
   public Mapping<NamedPropertiesResourceItem, Resource> build() {
      // Creates a new runtime mapping on each call, reading the inherited values through the
      // superclass getters.
      return new com.vmware.ph.phservice.collector.internal.cdf.mapping.ResourceItemToCdfResourceMapping(
                  forType, getResourceType(), getIdPattern(),
                  getAttributePatterns(), getRelationPatterns());
   }
}
