/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a login with a wrong user name or password.
 */
package com.vmware.vim.binding.vim.fault;

public class InvalidLogin extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidLogin() {
   }

   public InvalidLogin(String message) {
      super(message);
   }
}
