package com.vmware.ph.common.vsphere;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;

/**
 * Manages login credentials securely and can be used to get secure
 * user tokens
 */
public interface SsoService {
   
   /**
    * Gets a reference to SSO SecurityTokenService. This can be used to get
    * certificate or other user supplied authentication tokens.
    *
    * @return - a reference to SSO SecurityTokenService
    */
   SecurityTokenService getTokenService();

   /**
    * Gets a reference to SSO AdminService. This can be used to configure solution
    * users in SSO.
    */
   AdminClient getAdminService();

   /**
    * Return authentication credentials based on configuration stored Credentials
    *
    * @return {@link ClientConfiguration.AuthenticationData} depending on the type of credentials stored
    */
   ClientConfiguration.AuthenticationData getAuthenticationToken();

   /**
    * Return an authentication token for the provided {@link TokenSpec}.
    *
    * @return {@link ClientConfiguration.AuthenticationData} with a token for the subject
    *         specified in the {@link TokenSpec}.
    */
   ClientConfiguration.AuthenticationData acquireToken(TokenSpec tokenSpec);
}
