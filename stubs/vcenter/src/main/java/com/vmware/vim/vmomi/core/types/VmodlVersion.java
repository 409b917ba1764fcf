/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): an API version.
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlVersion {
   Class<?> getVersionClass();

   String getVersionId();

   boolean isCompatible(VmodlVersion other);
}
