/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the name of a managed object type.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class TypeNameImpl implements TypeName {
   private final String name;

   public TypeNameImpl(VmodlType type) {
      this.name = type.getWsdlName();
   }

   @Override
   public String getName() {
      return name;
   }
}
