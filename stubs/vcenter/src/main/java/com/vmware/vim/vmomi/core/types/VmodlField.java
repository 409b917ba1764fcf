/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a field of a data object: its name, type and version.
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlField {
   String getName();

   VmodlType getType();

   VmodlVersion getVersion();
}
