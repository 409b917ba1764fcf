/*
 * Finds proxies for one target URI through WPAD. A WpadProxySearchStrategy built around the
 * PacScriptDiscoverer supplies a ProxySelector, the selector is asked for proxies to that URI, and
 * each proxy is converted by Utils.toProxySettings with origin "WPAD". The public constructor uses
 * a DnsPacScriptDiscoverer, while the package-private one accepts any discoverer. Failures while
 * building or using the selector are logged, and in that case no settings are returned.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import com.github.markusbernhardt.proxy.ProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOriginProvider;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.PacScriptDiscoverer;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.WpadProxySearchStrategy;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.impl.DnsPacScriptDiscoverer;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WpadProxyProvider implements ProxySettingsWithOriginProvider {

   private static final Logger log = LoggerFactory.getLogger(WpadProxyProvider.class);

   private final URI platformBaseUri;
   private final PacScriptDiscoverer pacScriptDiscoverer;

   public WpadProxyProvider(URI platformBaseUri) {
      this(platformBaseUri, new DnsPacScriptDiscoverer());
   }

   /**
    * Package-private, so code in this package can supply a different PacScriptDiscoverer.
    */
   WpadProxyProvider(URI platformBaseUri, PacScriptDiscoverer pacScriptDiscoverer) {
      this.platformBaseUri = platformBaseUri;
      this.pacScriptDiscoverer = pacScriptDiscoverer;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      // The LinkedHashSet drops equal entries from the selector's list while keeping their order.
      Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
      result.addAll(getSettings());
      return result;
   }

   private Collection<? extends ProxySettingsWithOrigin> getSettings() {
      log.debug("Getting proxy settings through WPAD for URI {}", this.platformBaseUri);
      List<Proxy> possibleProxies = null;
      try {
         // A new strategy is built on every call; this class keeps nothing from an earlier call.
         ProxySearchStrategy wpadProxySearchStrategy = new WpadProxySearchStrategy(
               this.pacScriptDiscoverer);
         ProxySelector selector = wpadProxySearchStrategy.getProxySelector();
         // A null selector leaves possibleProxies null, so the result is an empty list.
         if (selector != null) {
            log.debug("WPAD proxy selector is obtained. Selecting URI {} ", platformBaseUri);
            possibleProxies = selector.select(this.platformBaseUri);
            log.info("WPAD proxies found: {}", possibleProxies);
         } else {
            log.info("No WPAD proxies were found. No worries. "
                     + "Continuing with other proxy auto-discovery algorithms.");
         }
      } catch (RuntimeException e) {
         // Runtime failures are logged in full only at debug level, with just the message at warn,
         // and the method goes on with an empty result.
         log.debug("Caught an unexpected error", e);
         log.warn(
               "Ignoring unexpected error while retrieving proxy information from WPAD search strategy: {}",
               e.getMessage());
      } catch (ProxyException e) {
         // ProxyException is checked, so something in the try block declares it; it gets the same
         // treatment, and no settings are yielded.
         log.debug("Caught an exception while obtaining selector for WPAD.", e);
         log.warn("No WPAD proxy settings will be yielded. Cause: {}", e.getMessage());
      }

      List<ProxySettingsWithOrigin> result = new ArrayList<>();
      if (possibleProxies != null) {
         for (Proxy proxy : possibleProxies) {
            log.trace("Processing proxy {}", proxy);
            // Proxies without an InetSocketAddress, such as Proxy.NO_PROXY whose address is null,
            // add nothing.
            List<ProxySettingsWithOrigin> strategyResult = Utils.toProxySettings(proxy, "WPAD");
            log.trace("Adding List<ProxySettingsWithOrigin> to the end result {}", strategyResult);
            result.addAll(strategyResult);
         }
      }

      log.debug("WPAD strategy yielded {}.", result);
      return result;

   }
}
