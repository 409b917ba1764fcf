/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the IP configuration of a virtual NIC.
 */
package com.vmware.vim.binding.vim.host;

public class IpConfig {
   private String ipAddress;

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }
}
