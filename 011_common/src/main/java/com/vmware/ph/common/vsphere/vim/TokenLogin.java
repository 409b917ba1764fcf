/*
 * Logs in to a session manager with an SSO token instead of a password. Every login call asks the
 * SSO service for a token, signs the request with its holder-of-key key, and attaches that signing
 * context to the session manager stub before calling loginByToken.
 */
package com.vmware.ph.common.vsphere.vim;

import com.vmware.ph.common.vsphere.SsoService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

/**
 * Implements login by token (produced by the SSO service).
 */
public class TokenLogin implements LoginMethod {

   private final SsoService sso;

   public TokenLogin(SsoService sso) {
      this.sso = sso;
   }

   /**
    * Leaves the HTTP configuration untouched; the token is supplied through the request context
    * instead.
    */
   @Override
   public void modifyConnection(HttpConfiguration config) {
      // Not applicable.
   }

   @Override
   public UserSession login(SessionManager sessionMgr, String locale)
            throws InvalidLocale, InvalidLogin {

      ClientConfiguration.AuthenticationData authData = sso.getAuthenticationToken();
      RequestContextImpl authnCtx = new RequestContextImpl();
      authnCtx.setSignInfo(new SignInfoImpl(authData.getHokKey(), authData
               .getAuthToken()));

      // Explicitly set context for 'sessionManager' stub, before logging in:
      ((Stub) sessionMgr)._setRequestContext(authnCtx);
      // The cast assumes sessionMgr is a vmomi stub, and the context set above must be in place
      // before this call so that it is signed with the token.
      return sessionMgr.loginByToken(locale);
   }
}
