package com.vmware.ph.common.vsphere.impl;

import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.InvalidCredentialsException;

/**
 * Implemented by clients which can log in using authentication data.
 */
public interface LoginCapable {
	/**
	 * Performs login using the specified credentials.
	 */
	void login(ClientConfiguration.AuthenticationData loginData) throws InvalidCredentialsException;
}
