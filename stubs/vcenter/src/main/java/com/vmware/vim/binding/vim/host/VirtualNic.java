/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a virtual NIC of a host.
 */
package com.vmware.vim.binding.vim.host;

public class VirtualNic {
   private String key;
   private Specification spec;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Specification getSpec() {
      return spec;
   }

   public void setSpec(Specification spec) {
      this.spec = spec;
   }

   public static class Specification {
      private IpConfig ip;

      public IpConfig getIp() {
         return ip;
      }

      public void setIp(IpConfig ip) {
         this.ip = ip;
      }
   }
}
