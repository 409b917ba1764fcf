/*
 * Combines a VsanProxySettingsProvider with an AutodiscoveredProxySettingsProvider. Settings read
 * from the config file win, and auto-discovery is consulted only when the file yields none and
 * discovery is enabled.
 */
package com.vmware.ph.phservice.proxy;

import com.vmware.ph.client.common.extensions.ps.AutodiscoveredProxySettingsProvider;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

import java.net.URI;

public class VcProxySettingsProvider implements ProxySettingsProvider {

   private final VsanProxySettingsProvider _vsanProxySettingsProvider = new VsanProxySettingsProvider();
   private final AutodiscoveredProxySettingsProvider _autoProxySettingsProvider;
   private final boolean _isAutoDiscoveryEnabled;

   /**
    * The two-argument form turns auto-discovery on. Both forms pass freshPeriodMillis and
    * connectionTestUri unchanged to the AutodiscoveredProxySettingsProvider.
    */
   public VcProxySettingsProvider(long freshPeriodMillis, URI connectionTestUri) {
      this(freshPeriodMillis, connectionTestUri, true);
   }

   public VcProxySettingsProvider(long freshPeriodMillis, URI connectionTestUri, boolean isAutoDiscoveryEnabled) {
      _autoProxySettingsProvider = new AutodiscoveredProxySettingsProvider(freshPeriodMillis, connectionTestUri);
      _isAutoDiscoveryEnabled = isAutoDiscoveryEnabled;
   }


   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connConfig) {
      // With discovery disabled and no file settings, the result stays null.
      ProxySettings proxySettings = null;

      // First try to load the proxy settings from the system vsan config file:
      proxySettings = _vsanProxySettingsProvider.getProxySettings(connConfig);

      // Try to auto-discover only if not found in config
      if (proxySettings == null && _isAutoDiscoveryEnabled) {
         // If not found check the auto-discovered:
         proxySettings = _autoProxySettingsProvider.getProxySettings(connConfig);
      }

      return proxySettings;
   }
}
