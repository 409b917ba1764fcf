/*
 * Finds a WPAD PAC script through DNS. It starts from this machine's fully qualified name and
 * probes a script URL for each non-public domain derived from it in turn. Utils supplies the name,
 * the next domain, the candidate URL and the availability check. The first available candidate is
 * returned, and null means none was found.
 */
package com.vmware.ph.client.common.ps.discovery.wpad.impl;

import com.vmware.ph.client.common.ps.discovery.Utils;
import com.vmware.ph.client.common.ps.discovery.wpad.PacScriptDiscoverer;
import com.vmware.ph.client.common.ps.discovery.wpad.exceptions.WpadException;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsPacScriptDiscoverer implements PacScriptDiscoverer {
    private static final Logger log = LoggerFactory
            .getLogger(DnsPacScriptDiscoverer.class);

    /**
     * Starting from the host name this machine assigns to itself, walk through its non-public
     * domains and check each for a WPAD PAC script. Do this until we find a PAC script or we run
     * out of non-public domains.
     *
     * @return URL of a valid PAC script or null if none is found.
     * @throws WpadException if the local host name can't be resolved to an address
     */
    @Override
    public URL discoverPacScript() throws WpadException {
        String domain;
        try {
            String fqdn = Utils.obtainFqdn();
            domain = fqdn;
        } catch (UnknownHostException e) {
            log.error("While looking for this machine's domain, the local " +
                    "computer's hostname couldn't be resolved to an address. " +
                    "As a result WPAD autodiscovery through DNS will fail. Check " +
                    "DNS can resolve your machine's name.");
            // Without a host name there is nothing to derive domains from, so discovery stops here
            // with an exception instead of returning null.
            throw new WpadException(
                    "Can't resolve local host name to an address.",
                    e);
        }
        // Each pass replaces domain with the result of getNextLevelNonPublicDomain, and the loop
        // ends once that returns null.
        while ((domain = Utils.getNextLevelNonPublicDomain(domain)) != null) {
            try {
                final URL scriptUrl = Utils.constructDnsWpadScriptUrl(domain);
                log.debug("Checking availability of PAC script URL candidate: {}", scriptUrl);
                // The first candidate that passes the check is returned, so candidates earlier in
                // the walk take precedence over later ones.
                if (Utils.checkPacAvailability(scriptUrl)) {
                    log.debug("There is a PAC script, it is accessible and will be used.");
                    return scriptUrl;
                } else {
                    log.debug("There is no PAC script on that URL.");
                    continue;
                }
            } catch (IOException e) {
                log.warn("While checking for availability of PAC " +
                        "script candidate, there was an exception reading the " +
                        "script content. This may indicate a network problem. " +
                        "The PAC script may be otherwise valid and available " +
                        "but it will be skipped now and this may result in no " +
                        "proxy autodiscovered. Check your network connectivity.", e);
            }
        }
        return null;
    }
}
