/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the managed object types by their wire names.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

public interface VmodlTypeMap {

   VmodlType getVmodlType(String wsdlName);

   VmodlType getVmodlType(Class<?> typeClass);

   class Factory {
      public static VmodlTypeMap getTypeMap() {
         return new VmodlTypeMap() {
            @Override
            public VmodlType getVmodlType(String wsdlName) {
               Class<?> typeClass = VmodlContext.getContext().getTypeClass(wsdlName);
               if (typeClass == null) {
                  throw new IllegalArgumentException("Unknown type " + wsdlName);
               }
               return new VmodlTypeImpl(typeClass);
            }

            @Override
            public VmodlType getVmodlType(Class<?> typeClass) {
               return new VmodlTypeImpl(typeClass);
            }
         };
      }
   }
}
