/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a datacenter.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("Datacenter")
public interface Datacenter extends ManagedObject {
}
