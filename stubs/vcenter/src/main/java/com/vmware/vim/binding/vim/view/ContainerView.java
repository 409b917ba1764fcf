/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a view of the objects of some types in a container.
 */
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@wsdlName("ContainerView")
public interface ContainerView extends ManagedObject {
   ManagedObjectReference[] getView();

   void getView(Future<ManagedObjectReference[]> result);

   void destroyView();
}
