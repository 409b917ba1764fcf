/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a login with an unknown locale.
 */
package com.vmware.vim.binding.vim.fault;

public class InvalidLocale extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidLocale() {
   }

   public InvalidLocale(String message) {
      super(message);
   }
}
