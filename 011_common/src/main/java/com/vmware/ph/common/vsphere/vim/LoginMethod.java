package com.vmware.ph.common.vsphere.vim;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

public interface LoginMethod {

   /**
    * Gives the ability to modify the HTTP connection, e.g. to add/change
    * headers. Set any option on the passed configuration as needed.
    */
   void modifyConnection(HttpConfiguration httpConfig);

   UserSession login(SessionManager sessionMgr, String locale)
            throws InvalidLogin, InvalidLocale;
}
