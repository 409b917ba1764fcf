/*
 * Looks for a WPAD PAC script through DNS. It starts from the local machine's FQDN and takes each
 * domain that Utils.getNextLevelNonPublicDomain yields in turn. For each domain it builds a
 * candidate script URL and returns the first one whose availability check succeeds. If the local
 * host name cannot be resolved, it throws WpadException. If there is no FQDN or no candidate is
 * available, it returns null. An I/O failure on one candidate is logged and that candidate is
 * skipped.
 */
package com.vmware.ph.client.common.extensions.ps.discovery.wpad.impl;

import com.vmware.ph.client.common.extensions.ps.discovery.Utils;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.PacScriptDiscoverer;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions.WpadException;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers PAC scripts using the DNS mechanism.
 */
public class DnsPacScriptDiscoverer implements PacScriptDiscoverer {

   private static final Logger log = LoggerFactory.getLogger(DnsPacScriptDiscoverer.class);

   @Override
   public URL discoverPacScript() throws WpadException {
      String fqdn;
      try {
         fqdn = Utils.obtainFqdn();
         log.debug("discovered fqdn = " + fqdn);
      } catch(UnknownHostException e) {
         log.error("While looking for this machine's domain, the local computer's hostname couldn't be resolved to an address. "
               + "As a result WPAD autodiscovery through DNS will fail. "
               + "Check DNS can resolve your machine's name.");

         // WpadProxySearchStrategy turns this into a ProxyException, so a resolution failure stops
         // the strategy instead of silently finding no script.
         throw new WpadException("Can't resolve local host name to an address.", e);
      }

      // Without an FQDN there is no domain to start the walk from, so discovery ends with no
      // script rather than an error.
      if(fqdn == null) {
         log.debug("No PAC script could be found on the network because"
               + " there is no FQDN for the local machine.");
         return null;
      }

      // Search for a PAC script in the local machine's domain and up for
      // non-PUBLIC_SUFFIX domains.

      String domain = fqdn;
      // The FQDN itself is passed through the helper before any URL is built, and each result is
      // fed back in as the next input; the loop ends when the helper returns null.
      while((domain = Utils.getNextLevelNonPublicDomain(domain)) != null) {
         try {
            // Candidates are checked in the order the helper yields them, and the first available
            // one wins.
            URL scriptUrl = Utils.constructDnsWpadScriptUrl(domain);

            log.debug("Checking availability of PAC script URL candidate: {}", scriptUrl);

            if(Utils.checkPacAvailability(scriptUrl)) {
               log.debug("There is a PAC script, it is accessible and will be used.");
               return scriptUrl;
            }

            log.debug("There is no PAC script on that URL.");
         } catch(IOException e) {
            log.debug("While checking for availability of PAC script candidate.\n"
                  + "There was an exception reading the script content,"
                  + " this may indicate a network problem. The PAC script may be otherwise"
                  + " valid and available but it will be skipped."
                  + " Worst case scenario is that no proxy will be autodiscovered using WPAD mechanism,"
                  + "  tther proxy-autodiscovery mechanisms may still succeed"
                  + " (and even if they don't your upload may still be successful)."
                  + " Continuing."
                  + "To avoid this warning in the future check your network connectivity"
                  + " (see the exception description that follows).", e);
         }
      }

      // Also reached when the helper returns null on the first call; the caller then reports that
      // no PAC script was found.
      return null;
   }
}
