/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the connection settings: timeout and how the server certificate is trusted.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public class HttpConfiguration {
   private int timeoutMs;
   private KeyStore trustStore;
   private ThumbprintVerifier thumbprintVerifier;

   public int getTimeoutMs() {
      return timeoutMs;
   }

   public void setTimeoutMs(int timeoutMs) {
      this.timeoutMs = timeoutMs;
   }

   public KeyStore getTrustStore() {
      return trustStore;
   }

   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }

   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      this.thumbprintVerifier = thumbprintVerifier;
   }

   public static class Factory {
      public static HttpConfiguration newInstance() {
         return new HttpConfiguration();
      }
   }
}
