/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a logged-in session.
 */
package com.vmware.vim.binding.vim;

public class UserSession {
   private final String key;
   private final String userName;

   public UserSession(String key, String userName) {
      this.key = key;
      this.userName = userName;
   }

   public String getKey() {
      return key;
   }

   public String getUserName() {
      return userName;
   }
}
