/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a host configuration call.
 */
package com.vmware.vim.binding.vim.fault;

public class HostConfigFault extends Exception {
   private static final long serialVersionUID = 1L;

   public HostConfigFault(String message) {
      super(message);
   }
}
