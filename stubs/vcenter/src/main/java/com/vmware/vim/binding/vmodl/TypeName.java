/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the name of a managed object type.
 */
package com.vmware.vim.binding.vmodl;

public interface TypeName {
   String getName();
}
