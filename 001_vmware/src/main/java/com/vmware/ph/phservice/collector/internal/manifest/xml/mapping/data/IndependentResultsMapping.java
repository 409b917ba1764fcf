/*
 * JAXB-bound form of an independent-results mapping, keyed by result-set name. build walks the
 * map, takes each entry's ResultSetToCdfPayloadMapping out of its Mappings.Wrapper, builds it into
 * a Mapping from ResultSet to Payload20 and stores it under the same name, then hands the new map
 * to the runtime IndependentResultsMapping. Equality and hashing are reflection-based.
 */
package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.data;

import com.vmware.cis.data.api.ResultSet;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.data.NamedQueryResultSet;
import com.vmware.ph.phservice.collector.internal.manifest.xml.mapping.MappingBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement(name = "indepedentResultsMapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class IndependentResultsMapping
      implements MappingBuilder<NamedQueryResultSet, Payload20> {

   /**
    * Runtime mapping made with its no-argument constructor; build never returns it and creates a
    * new instance on each call.
    */
   public static final com.vmware.ph.phservice.collector.internal.cdf.mapping.IndependentResultsMapping EMPTY_INDEPENDENT_RESULTS_MAPPING =
         new com.vmware.ph.phservice.collector.internal.cdf.mapping.IndependentResultsMapping();

   /**
    * Starts empty, so build on a JAXB-default instance with no entries yields a runtime mapping
    * over an empty map.
    */
   private Map<String, Mappings.Wrapper<ResultSetToCdfPayloadMapping>> resultSetMappings = new HashMap<>();

   public IndependentResultsMapping() {
      // required for JAXB
   }

   public IndependentResultsMapping(
         Map<String, Mappings.Wrapper<ResultSetToCdfPayloadMapping>> itemMappings) {
      // Keeps the caller's map itself rather than a copy; a null map makes build throw when it
      // calls entrySet.
      this.resultSetMappings = itemMappings;
   }

   @Override
   public boolean equals(Object obj) {
      // Reflection compares every field, so equality rests on the resultSetMappings map; hashCode
      // reads the same fields so the two stay consistent.
      return EqualsBuilder.reflectionEquals(obj, this);
   }

   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public Mapping<NamedQueryResultSet, Payload20> build() {
      Map<String, Mapping<ResultSet, Payload20>> cdfResultSetMappings = new HashMap<>();
      for (Map.Entry<String, Mappings.Wrapper<ResultSetToCdfPayloadMapping>> xmlMapping: resultSetMappings
            .entrySet()) {
         Mappings.Wrapper<ResultSetToCdfPayloadMapping> wrappedMapping = xmlMapping.getValue();
         cdfResultSetMappings.put(xmlMapping.getKey(), wrappedMapping.getValue().build());
      }
      return new com.vmware.ph.phservice.collector.internal.cdf.mapping.IndependentResultsMapping(
                  cdfResultSetMappings);
   }

}
