/*
 * Asks each wrapped provider in list order and returns the first non-null result, so earlier
 * providers take priority. With providers answering null, S and T, the result is S and the third
 * provider is never called. An empty list or all-null answers give null.
 */
package com.vmware.ph.phservice.proxy;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

import java.util.List;

public class CompositeProxySettingsProvider implements ProxySettingsProvider {

   private final List<ProxySettingsProvider> _proxySettingsProviders;

   public CompositeProxySettingsProvider(List<ProxySettingsProvider> proxySettingsProviders) {
      _proxySettingsProviders = proxySettingsProviders;
   }

   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connConfig) {
      ProxySettings proxySettings = null;
      for (ProxySettingsProvider proxySettingsProvider : _proxySettingsProviders) {
         proxySettings = proxySettingsProvider.getProxySettings(connConfig);
         if (proxySettings != null) {
            break;
         }
      }
      return proxySettings;
   }
}
