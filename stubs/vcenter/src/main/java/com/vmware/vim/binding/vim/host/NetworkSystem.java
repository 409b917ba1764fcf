/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a host's network system.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("HostNetworkSystem")
public interface NetworkSystem extends ManagedObject {
   NetCapabilities getCapabilities();
}
