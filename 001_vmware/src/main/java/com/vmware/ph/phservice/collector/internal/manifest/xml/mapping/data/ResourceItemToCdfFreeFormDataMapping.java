/*
 * JAXB-bound holder for the idPattern, resourceType and dataProperty read from a
 * freeFormDataMapping element, which build passes unchanged to the runtime mapping from
 * NamedPropertiesResourceItem to FreeFormData. With no setters and only the implicit default
 * constructor, the fields get values only through JAXB's direct field access.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.data;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;
import com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.MappingBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "freeFormDataMapping")
public class ResourceItemToCdfFreeFormDataMapping
      implements MappingBuilder<NamedPropertiesResourceItem, FreeFormData> {

   private String idPattern;
   private String resourceType;
   private String dataProperty;

   public String getIdPattern() {
      return idPattern;
   }

   public String getResourceType() {
      return resourceType;
   }

   public String getDataProperty() {
      return dataProperty;
   }

   @Override
   public Mapping<NamedPropertiesResourceItem, FreeFormData> build() {
      // Creates a new runtime mapping on every call; fields absent from the XML pass through as
      // null.
      return new com.vmware.ph.phservice.collector.internal.cdf.mapping.ResourceItemToCdfFreeFormDataMapping(
                  idPattern, resourceType, dataProperty);
   }
}
