/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the SSO fault of wrong credentials.
 */
package com.vmware.vim.sso.admin.client;

public class InvalidCredentialsException extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidCredentialsException() {
   }

   public InvalidCredentialsException(String message) {
      super(message);
   }
}
