/*
 * JAXB-bound resultSetMapping describing how one ResultSet becomes a Payload20: a list of per-item
 * mappings plus an optional set-level resource mapping. build turns each item builder into its
 * runtime Mapping wrapped in a SafeMappingWrapper, converts setMapping, if present, into a
 * ResultSetResourceMapping from its four pattern values, and hands both to the runtime
 * ResultSetToCdfPayloadMapping. The built list keeps the order of the item list.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.data;

import com.vmware.cis.data.api.ResultSet;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.ResultSetToCdfPayloadMapping.ResultSetResourceMapping;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.SafeMappingWrapper;
import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;
import com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.MappingBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "resultSetMapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultSetToCdfPayloadMapping
      implements MappingBuilder<ResultSet, Payload20> {

   /**
    * The lax any-element binding lets JAXB fill this list with objects for the root elements its
    * context knows, in document order.
    */
   @XmlAnyElement(lax = true)
   private List<MappingBuilder<NamedPropertiesResourceItem, ? extends CdfAble>> itemMappings =
         new ArrayList<>();

   /**
    * Optional; when the element is absent it stays null and build passes a null set mapping.
    */
   @XmlElement(required = false)
   private VelocityResourceMapping setMapping;

   public ResultSetToCdfPayloadMapping() {
      // required for JAXB
   }

   public ResultSetToCdfPayloadMapping(
         List<MappingBuilder<NamedPropertiesResourceItem, ? extends CdfAble>> itemMappings,
         VelocityResourceMapping setMapping) {
      this.itemMappings = itemMappings;
      this.setMapping = setMapping;
   }

   public List<MappingBuilder<NamedPropertiesResourceItem, ? extends CdfAble>> getItemMappings() {
      return itemMappings;
   }

   public VelocityResourceMapping getSetMapping() {
      return setMapping;
   }

   @Override
   public Mapping<ResultSet, Payload20> build() {
      List<Mapping<NamedPropertiesResourceItem, ? extends CdfAble>> cdfItemMappings = new ArrayList<>();
      for (MappingBuilder<NamedPropertiesResourceItem, ? extends CdfAble> itemMapping: itemMappings) {
         Mapping<NamedPropertiesResourceItem, ? extends CdfAble> resourceItemMapping =
               itemMapping.build();
         // Every built item mapping is wrapped in a SafeMappingWrapper, so the runtime payload
         // mapping receives only wrapped mappings.
         cdfItemMappings.add(new SafeMappingWrapper(resourceItemMapping));
      }

      ResultSetResourceMapping cdfSetMapping = null;
      if (setMapping != null) {
         // Only the resource type, id pattern and attribute and relation patterns are copied; the
         // VelocityResourceMapping object itself is not passed on.
         cdfSetMapping = new ResultSetResourceMapping(
               setMapping.getResourceType(),
               setMapping.getIdPattern(),
               setMapping.getAttributePatterns(),
               setMapping.getRelationPatterns());
      }

      return new com.vmware.ph.phservice.collector.internal.cdf.mapping.ResultSetToCdfPayloadMapping(
                  cdfItemMappings, cdfSetMapping);
   }
}
