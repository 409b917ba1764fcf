/*
 * JAXB-bound marker element with no fields, so whatever its XML holds, build yields a fresh
 * runtime VsanMassCollectorToJsonLdMapping, mapping NamedPropertiesResourceItem to JsonLd, made
 * with its own no-argument constructor.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.data;

import com.vmware.ph.client.api.commondataformat20.types.JsonLd;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;
import com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.MappingBuilder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VsanMassCollectorToJsonLdMapping
      implements MappingBuilder<NamedPropertiesResourceItem, JsonLd> {

   public VsanMassCollectorToJsonLdMapping() {
      // required for JAXB
   }

   @Override
   public Mapping<NamedPropertiesResourceItem, JsonLd> build() {
      // A new instance per call; nothing from this object is passed to it.
      return new com.vmware.ph.phservice.collector.internal.cdf.mapping.VsanMassCollectorToJsonLdMapping();
   }
}
