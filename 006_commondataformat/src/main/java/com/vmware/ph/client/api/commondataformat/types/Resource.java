/*
 * Marked-immutable snapshot of one resource: a type, an id, key/value attributes and links to
 * other resources by id. The constructor rejects a blank type or id and replaces null arrays with
 * shared empty ones, so the getters never return null. The getters return shallow copies, which
 * the serializer iterates to emit one statement per attribute and one per relation. KeyValue pairs
 * a non-blank key with a primitive value and uses the same reflection-based equals, hashCode and
 * toString as the outer class.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.utils.StringUtil;

import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.annotation.Immutable;

/**
 * This class represents the Resource of the system. Each record provides a full
 * detailed view of the resource in some specific moment in time.
 */
@Immutable
public class Resource implements CdfAble {
   @Governed.Value   private final String type;
   @Governed.Format
   @Id.Scope.Universe       private final String id;
   /**
    * Never null after construction, but may be empty.
    */
   private final KeyValue[] attributes;
   /**
    * Each element names a relation and a target id; the serializer writes the id as a URI and does
    * not check that the target exists.
    */
   private final RelatedResource[] relations;

   /**
    * @param id The globally unique ID of the resource.
    *                                   @see {@link String#equals(Object)}.
    * @param type The resource type.
    * @param attributes The attributes.
    * @param relations The related resources. No checks are performed that links actually exist.
    * @throws java.lang.IllegalArgumentException if {@code type} or {@code id} are blank.
    */
   public Resource(String type, String id, KeyValue[] attributes, RelatedResource[] relations) {
      StringUtil.throwOnBlankString(type, "The type must not be blank.");
      StringUtil.throwOnBlankString(id, "The id must not be blank.");
      this.type = type;
      this.id = id;
      // The arrays are copied, so the caller may change them after construction; the getters copy too.
      this.attributes = attributes == null ? KeyValue.EMPTY_ARRAY : attributes.clone();
      this.relations = relations == null ? RelatedResource.EMPTY_ARRAY : relations.clone();
   }

   /**
    * Creates a resource without relations from alternating attribute names and values, e.g.
    * {@code new Resource("vm", "vm-1", "name", "web", "cpus", 2)}.
    *
    * @throws java.lang.IllegalArgumentException if {@code type} or {@code id} are blank, or a name has no value.
    */
   public Resource(String type, String id, Object... keyValuePairs) {
      this(type, id, toKeyValues(keyValuePairs), null);
   }

   private static KeyValue[] toKeyValues(Object[] keyValuePairs) {
      if (keyValuePairs.length % 2 != 0) {
         throw new IllegalArgumentException("The attributes must be pairs of a name and a value.");
      }
      KeyValue[] result = new KeyValue[keyValuePairs.length / 2];
      for (int i = 0; i < result.length; i++) {
         result[i] = new KeyValue(String.valueOf(keyValuePairs[2 * i]), new AnyPrimitive(keyValuePairs[2 * i + 1]));
      }
      return result;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public KeyValue[] getAttributes() {
      // Shallow copy: changing the returned array leaves this resource intact, but the KeyValue
      // elements, whose fields are final, are shared.
      return Arrays.copyOf(attributes, attributes.length);
   }

   public RelatedResource[] getRelations() {
      return Arrays.copyOf(relations, relations.length);
   }

   /**
    * Overridden using Apache's {@link HashCodeBuilder#reflectionHashCode(Object, String...)}.
    *
    * @return the same hash-code for any two objects that are equal, following the contract of
    *         {@link Object#hashCode()}
    */
   @Override
   public int hashCode() {
      // Reflection hashing covers type, id and both arrays by content, so it stays consistent with
      // equals.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   /**
    * Overridden using Apache's {@link EqualsBuilder#reflectionEquals(Object, Object, String...)}.
    *
    * @return {@code true} iff the objects are equivalent, following the contract of {@link Object#equals(Object)}
    */
   @Override
   public boolean equals(Object object) {
      return EqualsBuilder.reflectionEquals(this, object);
   }

   /**
    * @return A human-friendly representation of this object, showing the short class name and the actual fields and
    *         values.
    */
   @Override
   public String toString() {
      return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
   }

   @Immutable
   public static class KeyValue {
      /**
       * One instance serves every Resource built without attributes, because a zero-length array
       * has no elements to modify.
       */
      public static final KeyValue[] EMPTY_ARRAY = new KeyValue[0];
      @Governed.Value  private final String key;
      @Governed.Format private final AnyPrimitive value;

      /**
       * Create a new key-value for resource measurements.
       *
       * @param key The key.
       * @throws java.lang.IllegalArgumentException if {@code key} is blank.
       */
      public KeyValue(String key, AnyPrimitive value){
         // Only the key is checked; the value is stored without a null check.
         StringUtil.throwOnBlankString(key, "The key must not be null.");
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      /**
       * Returned as stored; the serializer turns it into a literal through primitiveAsLiteral.
       */
      public AnyPrimitive getValue() {
         return value;
      }

      /**
       * Overridden using Apache's {@link HashCodeBuilder#reflectionHashCode(Object, String...)}.
       *
       * @return the same hash-code for any two objects that are equal, following the contract of
       *         {@link Object#hashCode()}
       */
      @Override
      public int hashCode() {
         return HashCodeBuilder.reflectionHashCode(this);
      }

      /**
       * Overridden using Apache's {@link EqualsBuilder#reflectionEquals(Object, Object, String...)}.
       *
       * @return {@code true} iff the objects are equivalent, following the contract of {@link Object#equals(Object)}
       */
      @Override
      public boolean equals(Object object) {
         return EqualsBuilder.reflectionEquals(this, object);
      }

      /**
       * @return A human-friendly representation of this object, showing the short class name and the actual fields
       *         and values.
       */
      @Override
      public String toString() {
         final ReflectionToStringBuilder reflectionToStringBuilder = new ReflectionToStringBuilder(this,
               ToStringStyle.SHORT_PREFIX_STYLE);
         // Keeps the static constant out of the text, which then shows only the key and the value.
         reflectionToStringBuilder.setExcludeFieldNames("EMPTY_ARRAY"	);
         return reflectionToStringBuilder.toString();
      }
   }
}
