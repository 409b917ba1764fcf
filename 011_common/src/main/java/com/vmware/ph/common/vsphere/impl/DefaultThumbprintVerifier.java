package com.vmware.ph.common.vsphere.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * A thumbprint verifier which verifies if a particular expected thumbprint matches the actual one.
 * See {@link ThumbprintVerifier} interface for details on thumbprint verification.
 */
public class DefaultThumbprintVerifier implements ThumbprintVerifier {

   private final String expectedThumbprint;

   /**
    * @param anExpectedThumbprint which is expected to match the actual thumbprint. if null or empty, the verification will grant UNKNOWN result.
    */
   public DefaultThumbprintVerifier(String anExpectedThumbprint) {
      this.expectedThumbprint = anExpectedThumbprint == null ? "" : anExpectedThumbprint.trim(); //$NON-NLS-1$
   }

   @Override
   public Result verify(String actualThumbprint) {
      final Result verifyResult;
      if (expectedThumbprint.isEmpty()) {
         verifyResult = Result.UNKNOWN;
      } else {
         if (expectedThumbprint.equalsIgnoreCase(actualThumbprint)) {
            verifyResult = Result.MATCH;
         } else {
            verifyResult = Result.MISMATCH;
         }
      }
      return verifyResult;
   }//verify(..)

   /**
    * {@inheritDoc}
    * Does nothing.
    */
   @Override
   public void onSuccess(X509Certificate[] chain, String actualThumbprint, Result thumbprintVerifyResult, boolean trustStoreChainVerifyResult,
         boolean assertionVerifyResult) throws SSLException {
      //does nothing
   }//onSuccess(...)
}
