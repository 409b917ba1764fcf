/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the reference to a managed object: its type and id.
 */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

public class ManagedObjectReference implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Only type and value are kept; the vSphere bindings' reference also carries a server GUID,
    * which this stub has no field for.
    */
   private String type;
   private String value;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ManagedObjectReference && Objects.equals(type, ((ManagedObjectReference) o).type)
            && Objects.equals(value, ((ManagedObjectReference) o).value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
