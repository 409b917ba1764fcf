/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the view manager.
 */
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

@wsdlName("ViewManager")
public interface ViewManager extends ManagedObject {
   ManagedObjectReference createContainerView(ManagedObjectReference container, TypeName[] type, boolean recursive);

   void createContainerView(ManagedObjectReference container, TypeName[] type, boolean recursive,
         Future<ManagedObjectReference> result);
}
