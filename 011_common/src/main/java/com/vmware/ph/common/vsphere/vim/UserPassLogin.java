/*
 * Logs in to a session manager with a fixed user name and password taken from the credentials at
 * construction.
 */
package com.vmware.ph.common.vsphere.vim;

import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * Implements login by user name and password (based on provided creds).
 */
public class UserPassLogin implements LoginMethod {
    private final String userName;
    private final String password;

    public UserPassLogin(Credentials creds) {
        this.userName = creds.getUsername();
        // The password char array is copied into a String once here, because the session manager
        // login takes a String; later changes to the credentials do not affect this instance.
        this.password = new String(creds.getPassword()).intern();
    }

    @Override
    public void modifyConnection(HttpConfiguration config) {
        // Not applicable.
    }

    @Override
    public UserSession login(SessionManager vcSessionManager, String locale)
            throws InvalidLogin, InvalidLocale {
        return vcSessionManager.login(userName, password, locale);
    }

    @Override
    public String toString() {
        // Masks the password so that logging this object never prints it.
        return "[userName=" + userName + ", password=***]";
    }
}
