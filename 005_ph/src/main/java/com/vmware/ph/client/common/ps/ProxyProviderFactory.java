/*
 * Builds the proxy discovery chain. getDefaultProvider lists the sources in a fixed order: direct
 * connection, a search over system and library settings, the Windows registry when running on
 * Windows, and WPAD. It wraps them in MultiProxyProvider. That class asks each source in turn and
 * merges the answers into one ordered collection without duplicates. A source that throws is
 * logged and skipped, so one failing source never hides the others.
 */
package com.vmware.ph.client.common.ps;

import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.client.common.ps.discovery.JnaWinRegistry;
import com.vmware.ph.client.common.ps.discovery.ProxyVoleProvider;
import com.vmware.ph.client.common.ps.discovery.WinRegistryProxyProvider;
import com.vmware.ph.client.common.ps.discovery.WpadProxyProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyProviderFactory {

   /**
    *
    * Creates a default {@link ProxySettingsProvider} which queries proxy
    * configuration from the following sources: <br/>
    * 1. Direct connection <br/>
    * 2. ProxyVoleProvider and, on Windows, WinRegistryProxyProvider <br/>
    * 3. WpadProxyProvider
    *
    * @param platformBaseUri
    *           the URI the proxy settings are looked up for
    * @return a provider combining all the sources above
    */
   public static ProxySettingsProvider getDefaultProvider(URI platformBaseUri) {
      List<ProxySettingsProvider> providers = new ArrayList<>();
      // Direct connection goes first, so it is always the first option offered.
      providers.add(ProxySettingsProvider.DIRECT_CONN_PROVIDER);
      providers.add(new ProxyVoleProvider(platformBaseUri));

      // The registry source is added only on Windows, because it reads HKEY_USERS through native
      // calls.
      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         providers.add(new WinRegistryProxyProvider(new JnaWinRegistry()));
      }

      providers.add(new WpadProxyProvider(platformBaseUri));
      // The list order set here is the order in which MultiProxyProvider queries the sources and
      // returns their options.
      return new MultiProxyProvider(providers);
   }

   /**
    * A {@link ProxySettingsProvider} that wraps multiple actual
    * {@link ProxySettingsProvider}s and returns settings from them sequentially
    * one after the other.
    *
    */
   static class MultiProxyProvider implements ProxySettingsProvider {
      /**
       * Logger shared by all instances of the combining provider.
       */
      private static final Logger log = LoggerFactory.getLogger(MultiProxyProvider.class);

      /**
       * Kept as passed in, not copied, so later changes to the caller's list affect what
       * getOptions queries.
       */
      private final List<ProxySettingsProvider> providers;

      public MultiProxyProvider(List<ProxySettingsProvider> providers) {
         this.providers = providers;
      }

      List<ProxySettingsProvider> getProviders() {
         return providers;
      }

      @Override
      public Collection<ProxySettingsWithOrigin> getOptions() {
         // A LinkedHashSet keeps the order in which options were first found and drops later
         // options that are equal to one already present.
         Set<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
         for (ProxySettingsProvider p : providers) {
            try {
               // Each provider gets its own try block, so a RuntimeException from one does not
               // stop the providers after it.
               result.addAll(getProxySettingsFromProvider(p));
            } catch (RuntimeException e) {
               //Just log them but do not propagate.
               log.debug("Unexpected error while retrieving proxy settings from provider " + p, e);
            }
         }

         return result;
      }

      /**
       * Fetches a provider's options and logs their count and each non-null entry at debug level;
       * the collection is returned unchanged, null entries included.
       */
      private Collection<ProxySettingsWithOrigin> getProxySettingsFromProvider(ProxySettingsProvider p) {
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
