/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a property path that the object type does not have.
 */
package com.vmware.vim.binding.vmodl.query;

public class InvalidProperty extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidProperty() {
   }

   public InvalidProperty(String message) {
      super(message);
   }
}
