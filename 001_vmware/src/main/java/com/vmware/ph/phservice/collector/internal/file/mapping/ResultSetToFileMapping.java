/*
 * Reads a File from one named property of the first resource item in a query result set, using the
 * property name given at construction. Null input or an empty item list gives null. A missing
 * property is logged as a warning and also gives null, so callers get null instead of an exception
 * in these cases.
 */
package com.vmware.ph.phservice.collector.internal.file.mapping;

import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;
import com.vmware.ph.phservice.provider.common.internal.Context;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResultSetToFileMapping implements Mapping<ResultSet, File> {
   
   private static final Log _log = LogFactory.getLog(ResultSetToFileMapping.class);
   
   private final String _filePropertyName;
   
   public ResultSetToFileMapping(String filePropertyName) {
      _filePropertyName = filePropertyName;
   }
   
   @Override
   public int hashCode() {
      // Reflection skips static fields, so only _filePropertyName counts here and in equals. Two
      // mappings with the same property name are therefore equal.
      return HashCodeBuilder.reflectionHashCode(this);
   }
   
   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(obj, this);
   }
   
   public String getFilePropertyName() {
      return _filePropertyName;
   }
   
   @Override
   public File map(ResultSet input, Context context) {
      if (input == null) {
         return null;
      }
      
      File file = null;
      List<ResourceItem> resourceItems = input.getItems();
      // Only the first resource item of the result set is mapped to a file.
      if (!resourceItems.isEmpty()) {
         ResourceItem item = resourceItems.get(0);
         file = mapResourceItemToFile(item, _filePropertyName);
      }
      
      return file;
   }
   
   private static File mapResourceItemToFile(ResourceItem item, String filePropertyName) {
      File file = null;
      try {
         // The generic call casts the value to File. An IllegalArgumentException is treated as a
         // missing property: it is logged with the name and null is returned. Any other exception
         // from get reaches the caller.
         file = item.<File> get(filePropertyName);
      } catch (IllegalArgumentException e) {
         _log.warn(String.format("The result item does not contain property with name %s found in the 'filePropertyName' element.",
                                 filePropertyName), e);
      }
      return file;
   }
}
