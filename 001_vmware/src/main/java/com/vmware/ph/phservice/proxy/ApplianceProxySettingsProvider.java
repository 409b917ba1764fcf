/*
 * Fetches the proxy configuration for the "http" scheme from an appliance networking Proxy service
 * over VAPI and converts it to ProxySettings. getProxySettings gets a client from
 * createVapiClient, creates a Proxy stub, calls get, converts the result with
 * convertConfigToProxySettings and closes the client once the try block was entered. A null result
 * means no context, a caught VAPI error, a null config or a disabled proxy. The connConfig
 * argument is not read.
 */
package com.vmware.ph.phservice.proxy;

import com.vmware.appliance.networking.Proxy;
import com.vmware.appliance.networking.ProxyTypes;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.phservice.common.cis.CisContext;
import com.vmware.ph.phservice.common.cis.CisContextProvider;
import com.vmware.ph.phservice.common.vapi.client.CisContextVapiClientBuilder;
import com.vmware.ph.phservice.common.vapi.client.VapiClient;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplianceProxySettingsProvider implements ProxySettingsProvider {

   /**
    * Handed to the client builder HTTPS first and plain HTTP second, both for the same service
    * type.
    */
   private static final ServiceRegistration.EndpointType RENVABEX_HTTPS_ENDPOINT_TYPE =
         new ServiceRegistration.EndpointType("vapi.json.https.public", "com.vmware.renvabex");

   private static final ServiceRegistration.EndpointType RENVABEX_HTTP_ENDPOINT_TYPE =
         new ServiceRegistration.EndpointType("vapi.json.http", "com.vmware.renvabex");

   static final String PROXY_SCHEME = "http";

   private static final Log _log = LogFactory.getLog(ApplianceProxySettingsProvider.class);

   private final CisContextProvider _cisContextProvider;

   public ApplianceProxySettingsProvider(CisContextProvider cisContextProvider) {
      _cisContextProvider = Objects.requireNonNull(cisContextProvider);
   }

   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connConfig) {
      final VapiClient vapiClient = createVapiClient();
      // A null client returns before the try block, so there is nothing to close.
      if (vapiClient == null) {
         if (_log.isDebugEnabled()) {
            _log.debug("A VapiClient could not be created. Proxy settings will not be "
                  + "retrieved via the Appliance Management Proxy Service.");
         }

         return null;
      }

      ProxySettings proxySettings = null;
      // Only com.vmware.vapi.std.errors.Error is caught and turned into a null result; any other
      // exception still runs the finally block and then propagates.
      try {
         if (_log.isDebugEnabled()) {
            _log.debug("Attempting to retrivie proxy configuration via the Appliance Management Proxy Service.");
         }

         Proxy proxyService = vapiClient.createStub(Proxy.class);
         ProxyTypes.Config proxyConfig = proxyService.get(PROXY_SCHEME);
         proxySettings = convertConfigToProxySettings(proxyConfig);
      } catch (com.vmware.vapi.std.errors.Error e) {
         _log.warn("Failed to get proxy configuration from Appliance Management Proxy service.", e);
      } finally {
         // Close failures are logged and swallowed, so they cannot replace the converted settings
         // or an exception already in flight.
         try {
            vapiClient.close();
         } catch (Exception e) {
            _log.warn("Failed to close VAPI Client.", e);
         }
      }

      if (_log.isDebugEnabled()) {
         _log.debug(String.format("Proxy settings retrieved for scheme '%s': %s", PROXY_SCHEME, String.valueOf(proxySettings)));
      }

      return proxySettings;
   }

   /**
    * Returns null when getCisContext returns null; otherwise it builds a new client on each call,
    * which the caller must close.
    */
   protected VapiClient createVapiClient() {
      final CisContext applianceContext = _cisContextProvider.getCisContext();

      VapiClient vapiClient = null;
      if (applianceContext != null) {
         vapiClient = new CisContextVapiClientBuilder(applianceContext,
               RENVABEX_HTTPS_ENDPOINT_TYPE, RENVABEX_HTTP_ENDPOINT_TYPE).build();
      }

      return vapiClient;
   }

   private static ProxySettings convertConfigToProxySettings(ProxyTypes.Config proxyConfig) {
      if (proxyConfig == null) {
         return null;
      }

      ProxySettings proxySettings = null;
      if (proxyConfig.getEnabled()) {
         String proxyPassword = null;
         if (proxyConfig.getPassword() != null) {
            proxyPassword = String.valueOf(proxyConfig.getPassword());
         }

         String hostName = proxyConfig.getServer();
         try {
            URI serverUri = new URI(proxyConfig.getServer());
            // a bare host name or address parses too, but with no host: the raw server stays
            if (serverUri.getHost() != null) {
               hostName = serverUri.getHost();
            }
         } catch (URISyntaxException e) {
            // intentional pass
         }
         proxySettings = new ProxySettings(
               hostName,
               (int) proxyConfig.getPort(),
               proxyConfig.getUsername(),
               proxyPassword);
      } else {
         _log.debug(String.format("No proxy configuration is enabled for scheme '%s'.", PROXY_SCHEME));
      }

      return proxySettings;
   }
}
