/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a type that is not a managed object type.
 */
package com.vmware.vim.binding.vmodl.fault;

public class InvalidType extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidType() {
   }

   public InvalidType(String message) {
      super(message);
   }

   private String argument;

   public void setArgument(String argument) {
      this.argument = argument;
   }

   @Override
   public String getMessage() {
      return "Invalid type " + argument;
   }
}
