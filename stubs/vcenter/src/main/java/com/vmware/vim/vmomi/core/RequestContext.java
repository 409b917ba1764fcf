/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): what travels with each request of a stub, such as the token it is signed with.
 */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

public interface RequestContext {
   SignInfoImpl getSignInfo();
}
