/*
 * Discovers proxies with the ProxyVole library for the https URI of the phone-home server.
 * getOptions runs each strategy in order: Java settings, then Internet Explorer on Windows, then
 * environment variables. Each strategy gets its own ProxySearch, whose selector is asked for the
 * server URI. Every returned proxy with an InetSocketAddress becomes a ProxySettingsWithOrigin
 * tagged with that strategy. Results merge into an insertion-ordered set, so earlier strategies
 * rank first and repeats are dropped. The constructor also routes all ProxyVole logging into this
 * class's logger at debug level.
 */
package com.vmware.ph.nonintrusivecollector.ph;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.ProxySearch.Strategy;
import com.github.markusbernhardt.proxy.util.Logger.LogBackEnd;
import com.github.markusbernhardt.proxy.util.Logger.LogLevel;
import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.nonintrusivecollector.config.PlatformServerPropertiesProvider;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the ProxyVole library to discover the appropriate proxy server settings.
 *
 */
public class ProxyVoleProvider implements ProxySettingsProvider {

   private final static Logger log = LoggerFactory.getLogger(ProxyVoleProvider.class);

   private final PlatformServerPropertiesProvider phPropertiesProvider;

   public ProxyVoleProvider(PlatformServerPropertiesProvider phPropertiesProvider) {
      // setBackend is called on the ProxyVole Logger class, so each new instance replaces that
      // backend for the whole process.
      configureLogging();
      this.phPropertiesProvider = phPropertiesProvider;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
      // Hostname and port are read on every call, so a changed configuration takes effect on the
      // next lookup.
      URI platformUri = getPlatformBaseUri();

      for (Strategy strategy : getStrategies()) {
         result.addAll(getSettings(strategy, platformUri));
      }

      return result;
   }

   private URI getPlatformBaseUri() {
      String host = phPropertiesProvider.getPhoneHomeServerHostname();
      int port = phPropertiesProvider.getPhoneHomeServerPort();
      // NOTE: The platform is reached over https, so proxies are selected
      // for an https URI.
      return URI.create("https://" + host + ":" + port);
   }

   private List<ProxySettingsWithOrigin> getSettings(Strategy strategy, URI platformUri) {
      List<Proxy> possibleProxies = null;

      try {
         // A separate search per strategy lets each proxy be tagged with the strategy that found
         // it. A failure in one strategy also leaves the others unaffected.
         ProxySearch proxySearch = new ProxySearch();
         proxySearch.addStrategy(strategy);
         ProxySelector selector = proxySearch.getProxySelector();
         // A null selector means the strategy found nothing, and it yields an empty list.
         if (selector != null) {
            possibleProxies = selector.select(platformUri);
         }
      } catch (RuntimeException e) {
         log.warn("Ignoring unexpected error while retrieving proxy information from " + strategy, e);
      }

      List<ProxySettingsWithOrigin> result = new ArrayList<>();
      if (possibleProxies != null) {
         for (Proxy javaProxy : possibleProxies) {
            List<ProxySettingsWithOrigin> strategyResult = toProxySettings(javaProxy, strategy);
            result.addAll(strategyResult);
         }
      }
      log.debug("Strategy {} yielded {}.", strategy, result);
      return result;
   }

   private List<ProxySettingsWithOrigin> toProxySettings(Proxy javaProxy, Strategy strategy) {
      SocketAddress address = javaProxy.address();
      // Proxy.NO_PROXY has a null address and is dropped quietly. For example, a selector
      // returning only DIRECT adds nothing, while one returning a proxy at host h, port 8080 adds
      // one entry (h, 8080, no credentials).
      if (address instanceof InetSocketAddress) {
         InetSocketAddress inetAddress = (InetSocketAddress) address;
         ProxySettingsWithOrigin ps =
               new ProxySettingsWithOrigin(inetAddress.getHostString(), inetAddress.getPort(), null,
                     null, strategy.toString());
         return Collections.singletonList(ps);
      } else if (address != null) {
         log.debug("Unexpected proxy address: " + address);
      }
      return Collections.emptyList();
   }

   private List<Strategy> getStrategies() {
      List<Strategy> result = new ArrayList<>();

      // Try java options first.
      result.add(Strategy.JAVA);

      // Try IE next, on Windows only.
      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         result.add(Strategy.IE);
      }

      // Env variables are tried last.
      result.add(Strategy.ENV_VAR);
      return result;
   }

   private void configureLogging() {
      com.github.markusbernhardt.proxy.util.Logger.setBackend(new LogBackEnd() {
         @Override
         public void log(Class<?> clazz, LogLevel loglevel, String msg, Object... params) {
            // Log all proxy vole messages as debug.
            ProxyVoleProvider.log.debug(clazz.getSimpleName() + " " + loglevel + " "
                  + MessageFormat.format(msg, params));
         }

         @Override
         public boolean isLogginEnabled(LogLevel logLevel) {
            // All forwarded messages go out at debug level, so every ProxyVole level is enabled
            // exactly when debug logging is on.
            return ProxyVoleProvider.log.isDebugEnabled();
         }
      });
   }

}
