/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a managed object type, named by the class's wsdlName.
 */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class VmodlTypeImpl implements VmodlType {
   private final Class<?> typeClass;

   public VmodlTypeImpl(Class<?> typeClass) {
      this.typeClass = typeClass;
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T extends ManagedObject> Class<T> getTypeClass() {
      return (Class<T>) typeClass;
   }

   @Override
   public String getWsdlName() {
      wsdlName name = typeClass.getAnnotation(wsdlName.class);
      return name == null ? typeClass.getSimpleName() : name.value();
   }
}
