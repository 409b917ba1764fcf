/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): an ESX host.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("HostSystem")
public interface HostSystem extends ManagedObject {
}
