/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the failure to turn a data object into XML or back.
 */
package com.vmware.vim.vmomi.core.exception;

public class MarshallException extends Exception {
   private static final long serialVersionUID = 1L;

   public MarshallException(String message, Throwable cause) {
      super(message, cause);
   }
}
