/*
 * Turns a named query result set into a File by looking up the mapping registered for its query
 * name and handing it the result set and context. A query name with no entry is reported as
 * unsupported and maps to null. Equality and hash code are computed by reflection over the
 * query-name map.
 */
package com.vmware.ph.phservice.collector.internal.file.mapping;

import com.vmware.cis.data.api.ResultSet;
import com.vmware.ph.phservice.collector.internal.NamedQueryResultSetMapping;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.collector.internal.data.NamedQueryResultSet;
import com.vmware.ph.phservice.provider.common.internal.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class IndependentFileMappings implements NamedQueryResultSetMapping<File> {
   
   private final Map<String, Mapping<ResultSet, File>> _queryNameToFileMapping;
   
   public IndependentFileMappings() {
      _queryNameToFileMapping = new HashMap<String, Mapping<ResultSet, File>>();
   }
   
   public IndependentFileMappings(Map<String, Mapping<ResultSet, File>> queryNameToFileMapping) {
      // The map is wrapped as a read-only view, so this class cannot change it. The no-argument
      // constructor leaves an empty map that nothing here fills, so every query is unsupported.
      _queryNameToFileMapping = Collections.unmodifiableMap(queryNameToFileMapping);
   }
   
   @Override
   public File map(NamedQueryResultSet input, Context context) {
      if (input == null) {
         return null;
      }
      
      // Only the query name chooses the mapping. For example, a result set named "vms" with no
      // "vms" key returns null and no mapping is called.
      Mapping<ResultSet, File> queryNameToFileMapping = _queryNameToFileMapping.get(input.getQueryName());
      File file = null;
      if (queryNameToFileMapping != null) {
         file = queryNameToFileMapping.map(input.getResultSet(), context);
      }
      return file;
   }
   
   @Override
   public boolean isQuerySupported(String queryName) {
      return _queryNameToFileMapping.containsKey(queryName);
   }
   
   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }
   
   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(obj, this);
   }
   
   @Override
   public String toString() {
      return "IndependentFileMappings [independentFileMappings=" + _queryNameToFileMapping + "]";
   }
}
