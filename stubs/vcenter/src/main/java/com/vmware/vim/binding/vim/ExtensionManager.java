/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the extension manager.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ExtensionManager")
public interface ExtensionManager extends ManagedObject {
   Extension[] getExtensionList();
}
