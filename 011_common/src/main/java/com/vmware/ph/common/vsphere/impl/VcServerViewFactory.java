/*
 * Builds VcServerView instances that all share the VIM connection settings provider given at
 * construction. Callers choose the overload that passes credentials directly or the one that
 * passes an SSO service.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.common.settings.VimConnectionConfig;
import com.vmware.ph.common.vsphere.ConnectionConfig;
import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.ph.common.vsphere.SsoService;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class VcServerViewFactory {
   private final VimConnectionConfig.Provider vimConfigProvider;

   public VcServerViewFactory(VimConnectionConfig.Provider provider) {
      this.vimConfigProvider = provider;
   }

   /**
    * Passes the credentials straight to the view. InvalidLogin and NoPermissionException come from
    * the VcServerView constructor.
    */
   public VcServerView createVcView(ConnectionConfig connectionConfig, VmodlVersion clientVersion, Credentials credentials, String locale) throws InvalidLogin, NoPermissionException {
      return new VcServerView(connectionConfig, clientVersion, credentials, locale, this.vimConfigProvider);
   }

   /**
    * Same as the other overload, but the view is given the SSO service instead of raw credentials.
    */
   public VcServerView createVcView(ConnectionConfig connectionConfig, VmodlVersion clientVersion, SsoService sso, String locale) throws InvalidLogin, NoPermissionException {
      return new VcServerView(connectionConfig, clientVersion, sso, locale, this.vimConfigProvider);
   }
}
