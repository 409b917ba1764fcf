/*
 * Gates a wrapped provider behind a flag. When the flag is set, the call is delegated unchanged;
 * when it is clear, null is returned and the wrapped provider is not called at all.
 */
package com.vmware.ph.phservice.proxy;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

public class PropertyControlledProxySettingsProviderWrapper implements ProxySettingsProvider {

   private final ProxySettingsProvider _wrappedProxySettingsProvider;
   private boolean _shouldRetrieveProxySettings = true;

   /**
    * A null Boolean leaves the default of true, so only an explicit false turns retrieval off. The
    * flag is set only here.
    */
   public PropertyControlledProxySettingsProviderWrapper(ProxySettingsProvider wrappedProxySettingsProvider, Boolean shouldRetrieveProxySettings) {
      _wrappedProxySettingsProvider = wrappedProxySettingsProvider;
      if (shouldRetrieveProxySettings != null) {
         _shouldRetrieveProxySettings = shouldRetrieveProxySettings;
      }
   }

   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connConfig) {
      if (_shouldRetrieveProxySettings) {
         return _wrappedProxySettingsProvider. getProxySettings(connConfig);
      }

      // do not retrieve proxy settings
      return null;
   }
}
