/*
 * Finds proxies for one URI by running the ProxySearch strategies one at a time. The strategies
 * are Java system settings, Internet Explorer settings on Windows, and environment variables. Each
 * proxy that the selector returns is turned into settings tagged with the strategy's name as
 * origin. The results are merged in order without duplicates. Building an instance also routes the
 * search library's global logging to this class's debug log.
 */
package com.vmware.ph.client.common.ps.discovery;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.client.common.ps.ProxySettingsProvider;
import com.vmware.ph.client.common.ps.ProxySettingsWithOrigin;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyVoleProvider implements ProxySettingsProvider {
   private static final Logger log = LoggerFactory.getLogger(ProxyVoleProvider.class);

   private final URI platformBaseUri;

   public ProxyVoleProvider(URI platformBaseUri) {
      // Replaces the search library's process-wide log backend; every new instance installs it
      // again.
      configureLogging();
      this.platformBaseUri = platformBaseUri;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      // A LinkedHashSet keeps strategy order and drops an option that is equal to one already
      // found by an earlier strategy.
      Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<>();

      List<ProxySearch.Strategy> strategies = getStrategies();

      // Strategies run separately rather than in one search, so each result can be tagged with the
      // strategy that found it.
      for (ProxySearch.Strategy strategy: strategies) {
         result.addAll(getSettings(strategy, platformBaseUri));
      }

      return result;
   }

   private List<ProxySettingsWithOrigin> getSettings(ProxySearch.Strategy strategy, URI platformUri) {
      List<Proxy> possibleProxies = null;
      try {
         // A fresh ProxySearch holding a single strategy is built each time, so no selector state
         // is shared between strategies.
         ProxySearch proxySearch = new ProxySearch();
         proxySearch.addStrategy(strategy);

         ProxySelector selector = proxySearch.getProxySelector();
         // A null selector means the strategy found nothing, and possibleProxies stays null.
         if (selector != null) {
            possibleProxies = selector.select(platformUri);
         }
      } catch (RuntimeException e) {
         log.warn("Ignoring unexpected error while retrieving proxy information from " + strategy, e);
      }

      List<ProxySettingsWithOrigin> result = new ArrayList<>();

      // Proxies without a socket address, such as DIRECT, come back from toProxySettings as empty
      // lists and add nothing here.
      if (possibleProxies != null) {
         for (Proxy javaProxy: possibleProxies) {
            List<ProxySettingsWithOrigin> strategyResult = Utils.toProxySettings(
               javaProxy, strategy.toString());
            result.addAll(strategyResult);
         }
      }

      log.debug("Strategy {} yielded {}.", strategy, result);
      return result;
   }

   /**
    * Fixed order: JAVA first, then IE on Windows only, then ENV_VAR last.
    */
   private List<ProxySearch.Strategy> getStrategies() {
      List<ProxySearch.Strategy> result = new ArrayList<>();
      result.add(ProxySearch.Strategy.JAVA);

      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         result.add(ProxySearch.Strategy.IE);
      }

      result.add(ProxySearch.Strategy.ENV_VAR);
      return result;
   }

   private void configureLogging() {
      // Forwards every library message to this class's debug level, whatever the library's own
      // level is; msg is formatted with MessageFormat using params.
      com.github.markusbernhardt.proxy.util.Logger.setBackend(new com.github.markusbernhardt.proxy.util.Logger.LogBackEnd() {
         @Override
         public void log(Class<?> clazz, com.github.markusbernhardt.proxy.util.Logger.LogLevel loglevel, String msg, Object... params) {
            log.debug(clazz.getSimpleName() + " " + loglevel + " " + MessageFormat.format(msg, params));
         }

         @Override
         public boolean isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel logLevel) {
            // The library is told logging is on only when debug is enabled here, so it can skip
            // building messages otherwise.
            return log.isDebugEnabled();
         }
      });
   }
}
