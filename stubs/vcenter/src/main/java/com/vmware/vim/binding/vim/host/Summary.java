/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a host's summary.
 */
package com.vmware.vim.binding.vim.host;

public class Summary {
   private ConfigSummary config;
   public HardwareSummary hardware;

   public ConfigSummary getConfig() {
      return config;
   }

   public void setConfig(ConfigSummary config) {
      this.config = config;
   }

   public static class HardwareSummary {
      public String uuid;
   }

   public static class ConfigSummary {
      private String sslThumbprint;

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }
   }
}
