/*
 * Assembles the default proxy source from a fixed, ordered list: a direct connection, then
 * ProxyVole discovery, then the per-user registry settings on Windows only. The list is wrapped in
 * a provider that merges every source's options in that order. Duplicates are dropped by equals. A
 * source that throws a RuntimeException is logged and skipped, so the remaining sources still
 * contribute.
 */
package com.vmware.ph.nonintrusivecollector.ph;

import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.nonintrusivecollector.config.PlatformServerPropertiesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyProviderFactory {

   public static ProxySettingsProvider getDefaultProvider(
         PlatformServerPropertiesProvider phPropertiesProvider) {
      List<ProxySettingsProvider> providers = new ArrayList<>();
      // Adding the direct provider first makes its null, no-proxy option lead the merged result.
      providers.add(ProxySettingsProvider.DIRECT_CONN_PROVIDER);
      providers.add(new ProxyVoleProvider(phPropertiesProvider));
      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         providers.add(new WinRegistryProxyProvider(new JnaWinRegistry()));
      }
      return new MultiProxyProvider(providers);
   }

   private static class MultiProxyProvider implements ProxySettingsProvider {
      private final static Logger log = LoggerFactory.getLogger(MultiProxyProvider.class);

      private final List<ProxySettingsProvider> providers;

      public MultiProxyProvider(List<ProxySettingsProvider> providers) {
         this.providers = providers;
      }

      @Override
      public Collection<ProxySettingsWithOrigin> getOptions() {
         // A LinkedHashSet keeps the provider order and keeps only the first of equal entries.
         Set<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
         for (ProxySettingsProvider p : providers) {
            try {
               result.addAll(p.getOptions());
            } catch (RuntimeException e) {
               // Logged only at debug level, so a failing source is silent at default log levels.
               log.debug("Unexpected error while retrieving proxy settings from provider " + p, e);
            }
         }
         return result;
      }

   }
}
