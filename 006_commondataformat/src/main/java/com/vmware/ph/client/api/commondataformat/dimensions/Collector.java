/*
 * Identifies the producer of data by a required collector ID and an optional instance ID, so
 * separate running instances of one collector can be told apart. The ID is checked with
 * StringUtil.throwOnBlankString before any field is set, while the instance ID is stored as given,
 * null included. Equality and hashing cover both fields, so collectors with the same ID but
 * different instance IDs are distinct.
 */
package com.vmware.ph.client.api.commondataformat.dimensions;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.utils.StringUtil;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.annotation.Immutable;

/**
 * There are two "collector"-related values:<br>
 * <ol>
 * <li>The ID of the {@link Collector}.
 * <li>The present instance ID of the {@link Collector}.
 * </ol>
 * <p>
 * This distinction is made in order to allow multiple instances of the same {@link Collector} to exist.
 */
@Immutable
public class Collector {

   /**
    * The ID of the {@link Collector} generating the data.
    */
   @Governed.Value
   @Id.Scope.Universe
   private final String collectorId;

   /**
    * The ID of the present instance of the {@link Collector}; may be null.
    */
   @Governed.Format
   @Id.Scope.Universe
   private final String collectorInstanceId;

   public Collector(String collectorId, String collectorInstanceId) {
      // Runs before the assignments, so a failed check leaves no partly built object.
      StringUtil.throwOnBlankString(collectorId, "The collectorId must not be blank.");
      this.collectorId = collectorId;
      // Not checked, so both null and blank values are kept; this is why the getter is marked
      // Nullable.
      this.collectorInstanceId = collectorInstanceId;
   }

   public String getCollectorId() {
      return collectorId;
   }

   @Nullable
   public String getCollectorInstanceId() {
      return collectorInstanceId;
   }

   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(this, obj);
   }

   @Override
   public String toString() {
      return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
   }
}
