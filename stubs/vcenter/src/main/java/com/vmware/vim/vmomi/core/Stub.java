/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the client-side stub of a managed object.
 */
package com.vmware.vim.vmomi.core;

public interface Stub {
   void _setRequestContext(RequestContext context);
}
