/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a host's network capabilities.
 */
package com.vmware.vim.binding.vim.host;

public class NetCapabilities {
   private boolean usesServiceConsoleNic;

   public boolean isUsesServiceConsoleNic() {
      return usesServiceConsoleNic;
   }

   public void setUsesServiceConsoleNic(boolean usesServiceConsoleNic) {
      this.usesServiceConsoleNic = usesServiceConsoleNic;
   }
}
