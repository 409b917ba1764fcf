/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the root object of the server.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ServiceInstance")
public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent getContent();

   InternalServiceInstanceContent retrieveInternalContent();
}
