/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a token and the holder-of-key private key that requests are signed with.
 */
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class SignInfoImpl {
   private final PrivateKey privateKey;
   private final SamlToken token;

   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      this.privateKey = privateKey;
      this.token = token;
   }

   public PrivateKey getPrivateKey() {
      return privateKey;
   }

   public SamlToken getToken() {
      return token;
   }
}
