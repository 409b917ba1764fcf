/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the SSO administration client.
 */
package com.vmware.vim.sso.admin.client;

public interface AdminClient {
}
