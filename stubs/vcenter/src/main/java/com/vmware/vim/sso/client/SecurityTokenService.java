/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the SSO token service.
 */
package com.vmware.vim.sso.client;

public interface SecurityTokenService {
}
