/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the client settings: executor and connection settings.
 */
package com.vmware.vim.vmomi.client.http;

import java.util.concurrent.ExecutorService;

public class HttpClientConfiguration {
   private ExecutorService executor;
   private HttpConfiguration httpConfiguration;

   public ExecutorService getExecutor() {
      return executor;
   }

   public void setExecutor(ExecutorService executor) {
      this.executor = executor;
   }

   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
   }

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
