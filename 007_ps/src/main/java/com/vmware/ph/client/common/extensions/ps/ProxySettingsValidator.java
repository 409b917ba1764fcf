package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

/**
 * Validator for proxy state, or the ability to connect through a given proxy to the service.
 *
 */
public interface ProxySettingsValidator {

   /**
    * Tests if a connection to a provided HTTP service can be made using the provided proxy settings.
    *
    * @param proxySettings
    *           - to be used during request to check server.
    * @param connectionConfig
    *           - HTTP connection configuration parameters to attempt connection with during validation.
    * @return true if connectivity to an endpoint can be established through the selected proxySettings. False
    * otherwise.
    */
   public boolean isValid(ProxySettings proxySettings, HttpConnectionConfig connectionConfig);
}
