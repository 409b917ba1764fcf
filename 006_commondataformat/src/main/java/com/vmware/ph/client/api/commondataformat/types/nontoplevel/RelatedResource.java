/*
 * An immutable value linking a named relation to the identifier of another resource. The
 * constructor rejects blank inputs, and equality, hashing and text output are all derived by
 * reflection over the two instance fields.
 */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.utils.StringUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.annotation.Immutable;

/**
 * Represents an association between two resources.
 *
 */
@Immutable
public class RelatedResource {

   /**
    * A shared zero-length array that callers can return or pass instead of allocating a new empty
    * one.
    */
   public static final RelatedResource[] EMPTY_ARRAY = new RelatedResource[] {};

   @Governed.Value
   private final String nameOfRelation;

   @Governed.Format
   private final String resourceId;

   /**
    * Construct a new instance of {@link RelatedResource} from the given {@code nameOfRelation} and {@code resourceId}.
    *
    * @param nameOfRelation
    *           name of the relation.
    * @param resourceId
    *           the unique identifier of the resource to which there is an association.
    *
    * @throws IllegalArgumentException
    *            if {@code nameOfRelation} is {@code null} or blank,
    *            or {@code resourceId} is {@code null} or blank.
    *
    */
   public RelatedResource(
         String nameOfRelation,
         String resourceId
         ) {
      // Both checks run before any field is assigned, so an instance never holds a null or blank
      // value.
      StringUtil.throwOnBlankString(nameOfRelation, "nameOfRelation must not be blank.");
      StringUtil.throwOnBlankString(resourceId, "resourceId must not be blank.");

      this.nameOfRelation = nameOfRelation;
      this.resourceId = resourceId;
   }

   public String getNameOfRelation() {
      return nameOfRelation;
   }

   public String getResourceId() {
      return resourceId;
   }

   @Override
   public int hashCode() {
      // Hashes every non-static, non-transient instance field by reflection, which keeps it
      // consistent with equals below.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      // Compares the two instance fields by reflection; the static EMPTY_ARRAY plays no part.
      return EqualsBuilder.reflectionEquals(this, obj);
   }

   @Override
   public String toString() {
      // SHORT_PREFIX_STYLE gives output such as
      // RelatedResource[nameOfRelation=parent,resourceId=r1].
      ReflectionToStringBuilder reflectionToStringBuilder = new ReflectionToStringBuilder(this,
         ToStringStyle.SHORT_PREFIX_STYLE);
      reflectionToStringBuilder.setExcludeFieldNames(new String[] { "EMPTY_ARRAY" });
      return reflectionToStringBuilder.toString();
   }

}
