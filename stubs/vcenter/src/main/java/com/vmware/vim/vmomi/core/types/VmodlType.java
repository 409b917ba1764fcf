/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a managed object type.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface VmodlType {
   <T extends ManagedObject> Class<T> getTypeClass();

   String getWsdlName();
}
