/*
 * Collects proxy candidates for one target URI by running proxy-vole search strategies one at a
 * time: JAVA, then IE on Windows only, then ENV_VAR. Each strategy gets a fresh ProxySearch. The
 * proxies its selector returns are converted by Utils.toProxySettings, with the strategy name as
 * origin. The results are merged in strategy order. Construction routes proxy-vole's own log
 * messages into this class's debug log before anything is searched.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOriginProvider;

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

public class ProxyVoleProvider implements ProxySettingsWithOriginProvider {

   private static final Logger log = LoggerFactory.getLogger(ProxyVoleProvider.class);

   private final URI platformBaseUri;

   /**
    * The backend is set through a static call on proxy-vole's Logger, so it is not tied to this
    * instance.
    */
   public ProxyVoleProvider(URI platformBaseUri) {
      // Configure logging to be able to grab log entries.
      configureLogging();
      this.platformBaseUri = platformBaseUri;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      // The LinkedHashSet drops settings equal to ones already found by an earlier strategy and
      // keeps first-seen order, so JAVA results come first.
      Collection<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
      for (ProxySearch.Strategy strategy : getStrategies()) {
         result.addAll(getSettings(strategy, this.platformBaseUri));
      }
      return result;
   }

   /**
    * Returns an empty list when the strategy throws a runtime exception or yields no selector, so
    * one failing strategy does not stop the others.
    */
   private List<ProxySettingsWithOrigin> getSettings(ProxySearch.Strategy strategy, URI platformUri) {
      List<Proxy> possibleProxies = null;
      try {
         ProxySearch proxySearch = new ProxySearch();
         proxySearch.addStrategy(strategy);
         ProxySelector selector = proxySearch.getProxySelector();
         if (selector != null) {
            possibleProxies = selector.select(platformUri);
         }
      } catch (RuntimeException e) {
         log.warn("Ignoring unexpected error while retrieving proxy information from " + strategy,
               e);
      }

      List<ProxySettingsWithOrigin> result = new ArrayList<>();
      if (possibleProxies != null) {
         for (Proxy javaProxy : possibleProxies) {
            List<ProxySettingsWithOrigin> strategyResult = Utils.toProxySettings(javaProxy, strategy.toString());
            result.addAll(strategyResult);
         }
      }

      log.debug("Strategy {} yielded {}.", strategy, result);
      return result;
   }

   private List<ProxySearch.Strategy> getStrategies() {
      List<ProxySearch.Strategy> result = new ArrayList<>();
      // Java is the default Proxy Search strategy.
      result.add(ProxySearch.Strategy.JAVA);

      // IE is added only on Windows, between JAVA and ENV_VAR, which fixes its place in the merged
      // order.
      if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
         result.add(ProxySearch.Strategy.IE);
      }

      result.add(ProxySearch.Strategy.ENV_VAR);
      return result;
   }

   private void configureLogging() {
      com.github.markusbernhardt.proxy.util.Logger.setBackend(new com.github.markusbernhardt.proxy.util.Logger.LogBackEnd() {
         @Override
         public void log(Class<?> clazz, com.github.markusbernhardt.proxy.util.Logger.LogLevel loglevel, String msg, Object... params) {
            log.debug(clazz.getSimpleName() + " " + loglevel + " "
                  + MessageFormat.format(msg, params));
         }

         @Override
         public boolean isLogginEnabled(final com.github.markusbernhardt.proxy.util.Logger.LogLevel logLevel) {
            // Reports enabled exactly when this class's debug level is on, which is the only level
            // the log method above writes at.
            return log.isDebugEnabled();
         }
      });
   }
}
