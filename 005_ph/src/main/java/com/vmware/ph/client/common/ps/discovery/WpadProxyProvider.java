/*
 * Asks WPAD discovery which proxies apply to the platform base URI and converts them into proxy
 * settings with the WPAD origin. getSettings builds a WpadProxySearchStrategy over DNS-based PAC
 * discovery and asks its selector for proxies for the URI. It then maps each Proxy through
 * Utils.toProxySettings, and getOptions removes duplicates while keeping that order. Any discovery
 * failure is logged and gives an empty result instead of an exception.
 */
package com.vmware.ph.client.common.ps.discovery;

import com.github.markusbernhardt.proxy.ProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.vmware.ph.client.common.ps.ProxySettingsProvider;
import com.vmware.ph.client.common.ps.ProxySettingsWithOrigin;
import com.vmware.ph.client.common.ps.discovery.wpad.WpadProxySearchStrategy;
import com.vmware.ph.client.common.ps.discovery.wpad.impl.DnsPacScriptDiscoverer;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ProxySettingsProvider} provider which provides the proxy setup discovered via WPAD
 * automatic discovery procedure.
 */
public class WpadProxyProvider implements ProxySettingsProvider {

    private static final Logger log = LoggerFactory.getLogger(WpadProxyProvider.class);
    private final URI platformBaseUri;

    public WpadProxyProvider(final URI platformBaseUri) {
        this.platformBaseUri = platformBaseUri;
    }

    /**
     * Gets multiple optional proxy configuration from WPAD discovery which can be applied to obtain
     * access to platform HTTPS server.
     *
     * @return Collection of zero or more configurations.
     */
    @Override
    public Collection<ProxySettingsWithOrigin> getOptions() {
        // LinkedHashSet keeps the selector's preference order while dropping repeated entries.
        final Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<ProxySettingsWithOrigin>();
        result.addAll(this.getSettings());

        return result;
    }

    private Collection<? extends ProxySettingsWithOrigin> getSettings() {
        log.debug("Getting proxy settings through WPAD for URI {}", this.platformBaseUri);

        // Stays null when no selector is found or discovery fails, which the loop below treats as
        // no proxies.
        List<Proxy> possibleProxies = null;
        try {
            // A new strategy is built on every call, so DNS discovery and PAC parsing run again
            // each time instead of reusing an earlier selector.
            final ProxySearchStrategy wpadProxySearchStrategy =
                    new WpadProxySearchStrategy(
                            new DnsPacScriptDiscoverer());
            final ProxySelector selector = wpadProxySearchStrategy.getProxySelector();
            if (selector != null) {
                log.debug("WPAD proxy selector is obtained. Selecting URI {} ", this.platformBaseUri);
                possibleProxies = selector.select(this.platformBaseUri);
                log.debug("Possible proxies obtained from the selector: {}", possibleProxies);
            } else {
                log.debug("No WPAD proxy selector is obtained..");
            }
        } catch (final RuntimeException e) {
            log.warn(
                    "Ignoring unexpected error while retrieving proxy information from WPAD search strategy",
                    e);
        } catch (final ProxyException e) {
            log.warn(
                    "Caught an exception while obtaining selector for WPAD. As a result no WPAD proxy settings will be yielded.",
                    e);
        }
        List<ProxySettingsWithOrigin> result =  new ArrayList<ProxySettingsWithOrigin>();
        if (possibleProxies != null) {
            for (final Proxy p : possibleProxies) {
                log.trace("Processing proxy {}", p);
                final List<ProxySettingsWithOrigin> strategyResult = Utils.toProxySettings(p, "WPAD");
                log.trace("Adding List<ProxySettingsWithOrigin> to the end result {}", strategyResult);
                result.addAll(strategyResult);
            }
        }
        log.debug("WPAD strategy yielded {}.", result);
        return result;
    }
}
