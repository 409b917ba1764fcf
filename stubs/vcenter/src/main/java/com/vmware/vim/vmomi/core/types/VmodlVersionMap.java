/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the API versions by their marker classes.
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlVersionMap {

   VmodlVersion getVersion(Class<?> versionClass);

   class Factory {
      public static VmodlVersionMap getVmodlVersionMap() {
         return versionClass -> new VmodlVersion() {
            @Override
            public Class<?> getVersionClass() {
               return versionClass;
            }

            @Override
            public String getVersionId() {
               return versionClass.getName();
            }

            @Override
            public boolean isCompatible(VmodlVersion other) {
               return other != null && versionClass.equals(other.getVersionClass());
            }

            @Override
            public String toString() {
               return getVersionId();
            }
         };
      }
   }
}
