/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): trusts every thumbprint.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

public class AllowAllThumbprintVerifier implements ThumbprintVerifier {
   @Override
   public Result verify(String thumbprint) {
      return Result.MATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
         boolean verifiedAssertions) {
   }
}
