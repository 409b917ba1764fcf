/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): an ESX host.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.vmomi.core.Future;

@wsdlName("HostSystem")
public interface HostSystem extends ManagedObject {
   String getName();

   ConfigInfo getConfig();

   ConfigManager getConfigManager();

   void getSummary(Future<Summary> result);

   Summary getSummary();
}
