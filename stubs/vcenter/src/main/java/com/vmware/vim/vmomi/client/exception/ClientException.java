/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the failure to reach the server.
 */
package com.vmware.vim.vmomi.client.exception;

public class ClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ClientException() {
   }

   public ClientException(String message) {
      super(message);
   }
}
