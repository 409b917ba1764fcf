/*
 * Adapts a PacScriptDiscoverer to the ProxySearchStrategy interface by turning the discovered PAC
 * script into a ProxySelector. The selector is built lazily on the first getProxySelector call and
 * reused afterwards. Discovery problems surface as ProxyException.
 */
package com.vmware.ph.client.common.ps.discovery.wpad;

import com.github.markusbernhardt.proxy.ProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;
import com.vmware.ph.client.common.ps.discovery.wpad.exceptions.WpadException;

import java.net.ProxySelector;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a WPAD-based search strategy, which assumes you have access to some PAC script URL.
 */
public class WpadProxySearchStrategy implements ProxySearchStrategy {
    private static final Logger log = LoggerFactory.getLogger(WpadProxySearchStrategy.class);

    private final PacScriptDiscoverer pacScriptDiscoverer;
    /**
     * Cached selector; stays null until a PAC script is both found and parsed.
     */
    private ProxySelector proxySelector = null;

    public WpadProxySearchStrategy(PacScriptDiscoverer pacScriptDiscoverer) {
        this.pacScriptDiscoverer = pacScriptDiscoverer;
    }

    /**
     * Tries to retrieve the {@link ProxySelector} responsible for selecting
     * the right {@link java.net.Proxy}.
     */
    @Override
    public ProxySelector getProxySelector() throws ProxyException {
        // A null selector is not remembered, so every call made while no PAC script is on the
        // network repeats the discovery.
        if (proxySelector == null) {
            try {
                proxySelector = createWpadSelector();
            } catch (WpadException e) {
                // Turns the checked WpadException into the ProxyException this method declares,
                // keeping the original as the cause.
                throw new ProxyException("Couldn't create WPAD selector.", e);
            }
        }
        return proxySelector;
    }

    @Override
    public String getName() {
        return "wpad";
    }

    /**
     * Create a ProxySelector instance from the discovered PAC script.
     *
     * @return a new instance of a ProxySelector implementation, or null if no PAC script was found
     */
    private ProxySelector createWpadSelector() throws WpadException {
        log.debug("Creating WPAD selector.");
        ProxySelector result = null;
        URL pacScriptUrl = pacScriptDiscoverer.discoverPacScript();
        if (pacScriptUrl != null) {
            log.debug("Found available PAC script on the network.");
            result = ProxyUtil.buildPacSelectorForUrl(pacScriptUrl.toString());
            // A script that is found but gives no selector is an error, unlike a missing script,
            // which yields null.
            if (result != null) {
                return result;
            } else {
                throw new WpadException("Couldn't parse PAC script.");
            }
        } else {
            log.debug("No PAC script found on the network.");
        }
        return null;
    }
}
