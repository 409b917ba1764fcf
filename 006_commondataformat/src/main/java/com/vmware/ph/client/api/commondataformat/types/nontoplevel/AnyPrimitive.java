package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

import java.util.Objects;

import org.apache.http.annotation.Immutable;

/**
 * One primitive value of a CDF object: a String, a number, a Boolean, a Date or a Calendar (or null).
 */
@Immutable
public class AnyPrimitive {

   public static final AnyPrimitive[] EMPTY_ARRAY = new AnyPrimitive[0];

   private final Object value;

   public AnyPrimitive(Object value) {
      this.value = value;
   }

   public Object getValue() {
      return value;
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(value);
   }

   @Override
   public boolean equals(Object object) {
      return object instanceof AnyPrimitive && Objects.equals(value, ((AnyPrimitive) object).value);
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
