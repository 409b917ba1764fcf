package com.vmware.ph.client.common.extensions.ps;

import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.client.common.extensions.ps.discovery.JnaWinRegistry;
import com.vmware.ph.client.common.extensions.ps.discovery.ProxyVoleProvider;
import com.vmware.ph.client.common.extensions.ps.discovery.WinRegistryProxyProvider;
import com.vmware.ph.client.common.extensions.ps.discovery.WpadProxyProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that supplies an implementation of common proxy discovery logic for discovering the proxies. Once constructed
 * with {@link #getDefaultProvider(URI)} all wired providers will be executed to gather proxy setting options whenever
 * {@code MultiProxyProvider#getOptions} is executed.
 *
 * Providers are executed in following order: 1. direct connection 2. Proxy Vole 3. Windows registry proxy settings
 * (on Windows only) 4. Web Proxy Auto-Discovery
 */
public class ProxyProviderFactory {

   /**
    * Supplies a default and a Chain prioritizing implementation of {@link ProxySettingsWithOriginProvider} that
    * executes all the standard proxy discovery providers.
    *
    * @return implementation of {@link ProxySettingsWithOriginProvider}
    */
   public static ProxySettingsWithOriginProvider getDefaultProvider(URI platformBaseUri) {

      // Add all available discovery options
      List<ProxySettingsWithOriginProvider> providers = new ArrayList<ProxySettingsWithOriginProvider>();
      providers.add(ProxySettingsWithOriginProvider.DIRECT_CONN_PROVIDER);

      providers.add(new ProxyVoleProvider(platformBaseUri));

      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         providers.add(new WinRegistryProxyProvider(new JnaWinRegistry()));
      }

      providers.add(new WpadProxyProvider(platformBaseUri));

      return new MultiProxyProvider(providers);
   }

   /**
    * Implementation of ProxySettingsWithOriginProvider that aggregates proxy settings from multiple sources using a
    * chain architecture
    */
   static class MultiProxyProvider implements ProxySettingsWithOriginProvider {

      private static final Logger log = LoggerFactory.getLogger(MultiProxyProvider.class);

      private final List<ProxySettingsWithOriginProvider> providers;

      public MultiProxyProvider(List<ProxySettingsWithOriginProvider> providers) {
         this.providers = providers;
      }

      List<ProxySettingsWithOriginProvider> getProviders() {
         return this.providers;
      }

      @Override
      public Collection<ProxySettingsWithOrigin> getOptions() {
         // In order to ensure order we usese LinkedHashSet
         Set<ProxySettingsWithOrigin> result = new LinkedHashSet<ProxySettingsWithOrigin>();
         for (ProxySettingsWithOriginProvider p : this.providers) {
            try {
               result.addAll(getProxySettingsFromProvider(p));
            } catch (RuntimeException e) {
               log.debug("Unexpected error while retrieving proxy settings from provider " + p, e);
            }
         }
         return result;
      }

      private Collection<ProxySettingsWithOrigin> getProxySettingsFromProvider(ProxySettingsWithOriginProvider p) {
         Collection<ProxySettingsWithOrigin> result = p.getOptions();

         log.debug("Discovered proxy settings from provider " + p.getClass().getName() + " = " + result.size());

         for (ProxySettingsWithOrigin proxy : result) {
            if (proxy != null) {
               log.debug(proxy.toString());
            }
         }
         return result;
      }
   }
}
