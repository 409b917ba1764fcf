/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a host's network configuration.
 */
package com.vmware.vim.binding.vim.host;

public class NetworkInfo {
   private VirtualNic[] consoleVnic;

   public VirtualNic[] getConsoleVnic() {
      return consoleVnic;
   }

   public void setConsoleVnic(VirtualNic[] consoleVnic) {
      this.consoleVnic = consoleVnic;
   }
}
