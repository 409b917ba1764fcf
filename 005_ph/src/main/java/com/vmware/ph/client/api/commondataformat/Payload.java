/*
 * Holds a payload's free-form data and resources as two read-only lists, with equality, hash and
 * string form computed by reflection over both. The package-private constructor copies each
 * argument list, so later changes to the caller's lists do not reach the payload. A null argument
 * becomes an empty list, so the getters never return null.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Aggregates free-form data and resources into a single immutable payload.
 */
public class Payload {

   private final List<FreeFormData> freeform;

   private final List<Resource> resources;

   /**
    * Do not instantiate directly from the outside.
    */
   Payload(
         List<FreeFormData> streams,
         List<Resource> resources) {

      // Copy first, then wrap: wrapping the caller's list directly would let its later edits show
      // through the getter.
      final List<FreeFormData> s = (streams == null) ? new ArrayList<FreeFormData>(0)
            : new ArrayList<FreeFormData>(streams);
      this.freeform = Collections.unmodifiableList(s);

      final List<Resource> r =
            (resources == null) ? new ArrayList<Resource>(0)
                  : new ArrayList<Resource>(resources);
      this.resources = Collections.unmodifiableList(r);
   }

   public List<FreeFormData> getFreeforms() {
      // Returns the unmodifiable view, so add or remove calls on it throw
      // UnsupportedOperationException.
      return this.freeform;
   }

   public List<Resource> getResources() {
      return this.resources;
   }

   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      // Compares both lists element by element, so element order matters.
      return EqualsBuilder.reflectionEquals(this, obj);
   }

   @Override
   public String toString() {
      ReflectionToStringBuilder reflectionToStringBuilder = new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
      return reflectionToStringBuilder.toString();
   }
}
