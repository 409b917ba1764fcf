/*
 * Turns one named-properties resource item into a CDF FreeFormData record, or into null when the
 * item yields no id. The map method first builds a property dictionary from the item. It then
 * evaluates the Velocity id pattern against that dictionary, and only after that reads the
 * configured data property as rows. The three configured strings are set in the constructor and
 * only read afterwards, so one instance can map many items. Equality and hashing compare those
 * strings by reflection.
 */
package com.vmware.ph.phservice.collector.internal.cdf.mapping;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.phservice.collector.internal.cdf.mapping.velocity.VelocityHelper;
import com.vmware.ph.phservice.collector.internal.data.NamedPropertiesResourceItem;
import com.vmware.ph.phservice.common.cdf.CdfUtil;
import com.vmware.ph.phservice.provider.common.internal.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class ResourceItemToCdfFreeFormDataMapping implements Mapping<NamedPropertiesResourceItem, FreeFormData> {

   private static final Log _logger = LogFactory.getLog(ResourceItemToCdfFreeFormDataMapping.class);

   // An velocity expression which evaluates to a CDF resource id
   private String _idPattern;

   // Resource type
   private String _resourceType;

   // Data property name
   private String _dataProperty;

   /**
    *
    * @param idPattern an velocity expression which evaluates to a CDF resource
    *           id
    * @param resourceType Resource type
    * @param dataProperty Data property name
    */
   public ResourceItemToCdfFreeFormDataMapping(String idPattern,
                                               String resourceType,
                                               String dataProperty) {
      this._idPattern = idPattern;
      this._resourceType = resourceType;
      this._dataProperty = dataProperty;
   }

   @Override
   public FreeFormData map(NamedPropertiesResourceItem input, Context context) {
      // The id pattern and the data property both read from this one dictionary, so they see the
      // same property names.
      Map<String, Object> resourceItemDictionary = createResourceItemDictionary(input);

      String idValue = evaluateIdPattern(resourceItemDictionary);
      // A null id drops the whole item, but a missing or malformed data property still yields a
      // record, with null data.
      if (idValue == null) {
         if (_logger.isTraceEnabled()) {
            _logger.trace(String
                  .format("Skipping current ResultItem, because its idPattern [%s] was evaluted to null.",
                          _idPattern));
         }
         return null;
      }

      List<AnyPrimitive[]> data = evaluateDataProperty(resourceItemDictionary);

      return new FreeFormData(_resourceType, idValue, data);
   }

   private static Map<String, Object> createResourceItemDictionary(NamedPropertiesResourceItem input) {
      return ResourceItemToCdfResourceMapping.createPropertiesMap(input);
   }

   private String evaluateIdPattern(Map<String, Object> resourceItemDictionary) {
      // A fresh engine and context on every call keeps Velocity variables from one item out of the
      // next.
      VelocityEngine velocityEngine = VelocityHelper.createVelocityEngine();
      VelocityContext velocityContext = VelocityHelper.createVelocityContextWithPredefinedGlobalObjects();

      VelocityHelper.updateContextWith(velocityContext, resourceItemDictionary);

      return VelocityHelper.executeVelocityExpression(_idPattern, velocityEngine, velocityContext, _idPattern);
   }

   private List<AnyPrimitive[]> evaluateDataProperty(Map<String, Object> resourceItemDictionary) {
      Object dataValueObj = resourceItemDictionary.get(_dataProperty);

      if (dataValueObj == null) {
         if (_logger.isTraceEnabled()) {
            _logger.trace(String.format("Freeform data property [%s] is missing in query result.", _dataProperty));
         }
         return null;
      }

      // The runtime class is checked, so an array or Map value is rejected here instead of
      // iterated.
      if (!Iterable.class.isAssignableFrom(dataValueObj.getClass())) {
         if (_logger.isTraceEnabled()) {
            _logger.trace(String.format("Freeform data property [%s] should be an iterable of array. Cannot evaluate property.",
                                        _dataProperty));
         }
         return null;
      }

      // This cast is unchecked: an element that is not an Object array fails with
      // ClassCastException when read below, not here.
      Iterable<Object[]> dataValues = (Iterable<Object[]>) dataValueObj;
      Iterator<Object[]> iterator = dataValues.iterator();
      List<AnyPrimitive[]> anyPrimitiveDataValues = new ArrayList<>();
      // Rows keep their order; two arrays yield a two-element list whose first entry comes from
      // the first array. An empty Iterable gives an empty list, not null.
      while (iterator.hasNext()) {
         Object[] dataValue = iterator.next();
         AnyPrimitive[] anyPrimitiveValue = CdfUtil.convertObjectArrayToAnyPrimitiveArray(dataValue);
         anyPrimitiveDataValues.add(anyPrimitiveValue);
      }

      return anyPrimitiveDataValues;
   }

   @Override
   public int hashCode() {
      // Reflection covers the three instance fields and skips the static logger, so mappings with
      // equal pattern, type and property hash alike.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      // Consistent with hashCode: true only when all three configured strings match.
      return EqualsBuilder.reflectionEquals(obj, this);
   }
}
