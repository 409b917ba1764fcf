/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the SSO fault of a missing permission.
 */
package com.vmware.vim.sso.admin.exception;

public class NoPermissionException extends Exception {
   private static final long serialVersionUID = 1L;

   public NoPermissionException() {
   }

   public NoPermissionException(String message) {
      super(message);
   }
}
