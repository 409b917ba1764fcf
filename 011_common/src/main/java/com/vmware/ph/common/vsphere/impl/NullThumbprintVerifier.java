package com.vmware.ph.common.vsphere.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public final class NullThumbprintVerifier implements ThumbprintVerifier {
   // Never accepts a thumbprint, so the server must be trusted through its certificate chain.
   public Result verify(String thumbprint) {
      return Result.MISMATCH;
   }

   public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain, boolean verifiedAssertions) throws SSLException {
   }
}
