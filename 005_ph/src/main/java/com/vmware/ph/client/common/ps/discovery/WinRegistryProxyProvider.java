/*
 * Reads each user's ProxyServer registry value and turns it into candidate proxy settings for
 * reaching the platform over HTTPS. getOptions walks every user hive reported by the injected
 * WinRegistry. extractHttpsProxySettings splits one value by protocol, and toProxySettings parses
 * one proxy string into at most one entry with the Registry origin. Entries from all users are
 * merged in the order they are found, and within one value the HTTPS proxy comes before the HTTP
 * proxy.
 */
package com.vmware.ph.client.common.ps.discovery;

import com.vmware.ph.client.common.ps.ProxySettingsProvider;
import com.vmware.ph.client.common.ps.ProxySettingsWithOrigin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ProxySettingsProvider} provider which provides the proxy setup stored in the
 * "ProxyServer" value of the users' Internet Settings registry keys.
 */
public class WinRegistryProxyProvider implements ProxySettingsProvider {

    private static final Logger log = LoggerFactory.getLogger(WinRegistryProxyProvider.class);
    private static final String REG_PROXY_SETTINGS_KEY_REL_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String REG_PROXY_SERVER_VALUE_NAME = "ProxyServer";
    /**
     * Passed to getPort as the fallback, so a registry proxy given without a port is paired with
     * 443.
     */
    public static final int DEFAULT_HTTP_TUNNEL_PROXY_PORT = 443;

    private final WinRegistry registry;

    public WinRegistryProxyProvider(final WinRegistry registry) {
        this.registry = registry;
    }

    /**
     * Gets multiple optional proxy configuration from registry which can be applied to obtain
     * access to platform HTTPS server.
     *
     * @return Collection of zero or more configurations.
     */
    @Override
    public Collection<ProxySettingsWithOrigin> getOptions() {
        // Insertion order keeps earlier users' proxies first, and an entry equal to one already
        // added is dropped rather than tried twice.
        final Set<ProxySettingsWithOrigin> result = new LinkedHashSet<ProxySettingsWithOrigin>();
        for (final String userHkey : this.registry.getUserHkeys()) {
            final String key = userHkey + "\\" + REG_PROXY_SETTINGS_KEY_REL_PATH;
            final String proxyServer = this.registry.getHkeyUsersStringValue(key,
                    REG_PROXY_SERVER_VALUE_NAME);
            result.addAll(this.extractHttpsProxySettings(proxyServer));
        }

        log.debug("WinRegistry strategy yielded {}.", result);

        return result;
    }

    private List<ProxySettingsWithOrigin> extractHttpsProxySettings(final String proxyServer) {
        final List<ProxySettingsWithOrigin> result = new ArrayList<ProxySettingsWithOrigin>();
        if (StringUtils.isBlank(proxyServer)) {
            return result;
        }
        final String[] byProtocolParts = proxyServer.split(";");
        // A value with no ';' and no '=', such as "proxy:8080", is one proxy for every protocol;
        // anything else, for example "http=a:80;https=b:8443", is read as protocol=proxy pairs.
        if ((byProtocolParts.length == 1) && !byProtocolParts[0].contains("=")) {
            // single proxy applicable for all protocols
            result.addAll(this.toProxySettings(byProtocolParts[0]));
        } else {
            final Map<String, String> proxyByProtocol = new HashMap<String, String>();
            for (final String part : byProtocolParts) {
                final String[] protocolAndProxy = part.split("=");
                // A part like "https=" splits into one element and "a=b=c" into three, so both are
                // skipped; a repeated protocol keeps its last value because put overwrites.
                if (protocolAndProxy.length == 2) {
                    // Protocol names are trimmed and lower-cased so " HTTPS" matches the lookups
                    // below; the proxy half is kept as written, and protocols other than https and
                    // http are never read.
                    proxyByProtocol.put(protocolAndProxy[0].trim().toLowerCase(), protocolAndProxy[1]);
                }
            }

            log.debug("Extracted proxies by protocol: {}", proxyByProtocol);

            // First try to use the secure proxy (for HTTPS)
            result.addAll(this.toProxySettings(proxyByProtocol.get("https")));
            // Then add the regular proxy as fallback
            result.addAll(this.toProxySettings(proxyByProtocol.get("http")));
        }
        return result;
    }

    private List<ProxySettingsWithOrigin> toProxySettings(final String proxyServer) {
        final List<ProxySettingsWithOrigin> result = new ArrayList<ProxySettingsWithOrigin>();
        if (StringUtils.isBlank(proxyServer)) {
            return result;
        }
        log.debug("Parsing proxy server string '{}' ...", proxyServer);

        final Utils.HostAndPort hap = Utils.parseHost(proxyServer);
        // A string that yields no host name contributes nothing, so a malformed value simply drops
        // out of the options.
        if (hap.getHostname() != null) {
            result.add(new ProxySettingsWithOrigin(hap.getHostname(),
                    hap.getPort(DEFAULT_HTTP_TUNNEL_PROXY_PORT), null, null, "Registry"));
        }
        log.debug("Converted registry proxy string {} to {}.", proxyServer, result);
        return result;
    }
}
