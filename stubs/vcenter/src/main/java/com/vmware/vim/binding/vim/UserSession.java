/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a logged-in session.
 */
package com.vmware.vim.binding.vim;

public class UserSession {
   private final String key;

   public UserSession(String key) {
      this.key = key;
   }

   public String getKey() {
      return key;
   }
}
