/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the references to a host's configuration managers.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConfigManager {
   private ManagedObjectReference virtualNicManager;
   private ManagedObjectReference networkSystem;

   public ManagedObjectReference getVirtualNicManager() {
      return virtualNicManager;
   }

   public void setVirtualNicManager(ManagedObjectReference virtualNicManager) {
      this.virtualNicManager = virtualNicManager;
   }

   public ManagedObjectReference getNetworkSystem() {
      return networkSystem;
   }

   public void setNetworkSystem(ManagedObjectReference networkSystem) {
      this.networkSystem = networkSystem;
   }
}
