/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a token that the SSO service issued.
 */
package com.vmware.vim.sso.client;

import java.util.Date;

public interface SamlToken {
   Date getExpirationTime();
}
