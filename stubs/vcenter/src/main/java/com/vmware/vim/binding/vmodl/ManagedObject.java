/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a managed object (a server-side object reached through a stub).
 */
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
   ManagedObjectReference _getRef();
}
