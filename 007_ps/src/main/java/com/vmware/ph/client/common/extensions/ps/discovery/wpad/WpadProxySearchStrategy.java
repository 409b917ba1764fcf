/*
 * Adapts a PacScriptDiscoverer to the proxy search library's ProxySearchStrategy interface.
 * getProxySelector asks the discoverer for a PAC script URL, builds a PAC-evaluating selector from
 * it and caches that selector in a field. If a script is found but no selector can be built, the
 * failure surfaces as a ProxyException. If no script is found, getProxySelector returns null and
 * caches nothing, so the next call runs discovery again.
 */
package com.vmware.ph.client.common.extensions.ps.discovery.wpad;

import com.github.markusbernhardt.proxy.ProxySearchStrategy;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;
import com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions.WpadException;

import java.net.ProxySelector;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a proxy discovery strategy using a given
 * {@link PacScriptDiscoverer}.
 */
public class WpadProxySearchStrategy implements ProxySearchStrategy {

   private static final Logger log = LoggerFactory.getLogger(WpadProxySearchStrategy.class);

   private final PacScriptDiscoverer pacScriptDiscoverer;
   /**
    * Stays null until a selector is built; a null result from discovery leaves it null.
    */
   private ProxySelector proxySelector = null;

   public WpadProxySearchStrategy(PacScriptDiscoverer pacScriptDiscoverer) {
      this.pacScriptDiscoverer = pacScriptDiscoverer;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.github.markusbernhardt.proxy.search.ProxySearchStrategy#getProxySelector()
    */
   @Override
   public String getName() {
      return "wpad";
   }

   @Override
   public ProxySelector getProxySelector() throws ProxyException {
      if(proxySelector == null) {
         try {
            proxySelector = createWpadSelector();
         } catch(WpadException e) {
            // The interface only allows ProxyException, so the checked WpadException is wrapped
            // with its cause kept.
            throw new ProxyException("Couldn't create WPAD selector.", e);
         }
      }

      return proxySelector;
   }

   private ProxySelector createWpadSelector() throws WpadException {
      log.debug("Creating WPAD selector.");

      ProxySelector result = null;

      URL pacScriptUrl = pacScriptDiscoverer.discoverPacScript();

      if(pacScriptUrl != null) {
         log.debug("Found available PAC script on the network.");

         // The library is given the URL in string form; a null result is treated as a script that
         // could not be parsed.
         result = ProxyUtil.buildPacSelectorForUrl(pacScriptUrl.toString());

         if(result != null) {
            return result;
         } else {
            // A script that was found but is unusable counts as an error, unlike finding no
            // script, which yields null.
            throw new WpadException("Couldn't parse PAC script.");
         }
      } else {
         log.debug("No PAC script found on the network.");
      }

      return result;
   }
}
