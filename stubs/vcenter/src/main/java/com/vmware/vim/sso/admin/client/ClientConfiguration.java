/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the SSO client settings: a token and its holder-of-key private key.
 */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class ClientConfiguration {

   public static class AuthenticationData {
      private final SamlToken authToken;
      private final PrivateKey hokKey;

      public AuthenticationData(SamlToken authToken) {
         this(authToken, null);
      }

      public AuthenticationData(SamlToken authToken, PrivateKey hokKey) {
         this.authToken = authToken;
         this.hokKey = hokKey;
      }

      public SamlToken getAuthToken() {
         return authToken;
      }

      public PrivateKey getHokKey() {
         return hokKey;
      }
   }
}
