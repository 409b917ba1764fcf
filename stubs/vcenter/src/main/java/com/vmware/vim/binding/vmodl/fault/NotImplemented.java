/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a call that is not implemented.
 */
package com.vmware.vim.binding.vmodl.fault;

public class NotImplemented extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public NotImplemented() {
   }

   public NotImplemented(String message) {
      super(message);
   }
}
