/*
 * Immutable record of a type, an id and an ordered table (a list of rows) of primitive values. The
 * constructor rejects a blank type or id, then stores a copy of the rows, and getData hands out a
 * read-only view. Neither the caller's list nor a returned one can change the stored rows or their order.
 * Equality, hashing and toString use Commons Lang reflection builders over all three fields.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.annotation.Immutable;

@Immutable
public class FreeFormData implements CdfAble {
   @Governed.Value   private final String type;
   @Governed.Format
   @Id.Scope.Universe       private final String id;
            private final List<AnyPrimitive[]> data;


   /**
    * Free-form data record consisting of an id and type.
    * @param id The globally unique ID of the data record.
    *                                   @see {@link String#equals(Object)}.
    * @param type The data type. Note that although in general the type is the same for all records submitted in a single
    *             batch, it is theoretically possible to submit data of any number of types.
    * @throws java.lang.IllegalArgumentException if {@code type} or {@code id} are blank.
    */
   public FreeFormData(String type, String id, @Nullable List<AnyPrimitive[]> data) {
      // Both checks run before any field is set, so a failed check leaves no half-built object.
      StringUtil.throwOnBlankString(type, "The type must not be blank.");
      StringUtil.throwOnBlankString(id, "The id must not be blank.");
      this.type = type;
      this.id = id;
      // Null data becomes an empty table, so getData never returns null and the serializer
      // writes only the type statement. The copy is shallow: the rows themselves are shared.
      this.data = Collections.unmodifiableList(data == null ? new ArrayList<AnyPrimitive[]>(0)
            : new ArrayList<AnyPrimitive[]>(data));
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public List<AnyPrimitive[]> getData() {
      return data;
   }

   /**
    * Overridden using Apache's {@link HashCodeBuilder#reflectionHashCode(Object, String...)}.
    *
    * @return the same hash-code for any two objects that are equal, following the contract of
    *         {@link Object#hashCode()}
    */
   @Override
   public int hashCode() {
      return HashCodeBuilder.reflectionHashCode(this, "data") * 31 + Arrays.deepHashCode(data.toArray());
   }

   /**
    * Overridden using Apache's {@link EqualsBuilder#reflectionEquals(Object, Object, String...)}.
    *
    * @return {@code true} iff the objects are equivalent, following the contract of {@link Object#equals(Object)}
    */
   @Override
   public boolean equals(Object object) {
      // The rows are arrays, so they are compared element by element: two records with equal data contents are
      // equal even when their arrays are different objects.
      return EqualsBuilder.reflectionEquals(this, object, "data")
            && Arrays.deepEquals(data.toArray(), ((FreeFormData) object).data.toArray());
   }

   /**
    * @return A human-friendly representation of this object, showing the short class name and the actual fields and
    *         values.
    */
   @Override
   public String toString() {
      return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
   }
}
