package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.extension.ProxyAutodiscoveryExtension;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ProxyAutodiscoveryExtension} implementation that can auto-discover the appropriate proxy settings for the
 * HTTP request. The implementation will lookup the first available - direct, transparent, default NO_PROXY config. This
 * proxy config is then used to test the initial endpoint configuration and cached based on success/failure.
 *
 * Once a valid configuration is found this implementation will remember it for {@see getFreshPeriod()} time in
 * milliseconds.
 *
 */
@ThreadSafe
public class AutodiscoveredProxySettingsProvider implements ProxyAutodiscoveryExtension {
   private static final Logger log = LoggerFactory.getLogger(AutodiscoveredProxySettingsProvider.class);

   private static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

   /**
    * The minimal period to use any single proxy setting. Default value is one hour.
    */
   public static final long MINIMAL_FRESH_PERIOD =
         TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

   /**
    * URI that should be used to validate proxy configuration as working.
    */
   public static final URI DEFAULT_CONNECTION_TEST_URI = URI.create("http://www.vmware.com");

   /**
    * List of proxy authentication schemes this provides should use in proxy configuration.
    */
   private final Collection<String> proxyAuthenticationSchemes;

   /**
    * Time in milliseconds from which refresh operation was last executed.
    */
   private long lastChange;

   /**
    * Minimum amount of time in milliseconds to wait between refresh operations.
    */
   private long freshPeriod;

   /**
    * Property representing the state of the provider. This property depends on several factors. It is simple version of
    * the state machine existing in this class. In order for all the other methods and properties of this class to know
    * the current state of the class the other mentioned factors were encapsulated/extracted into this property
    * value/state.
    */
   private AutodiscoveredProxySettingsProviderState providerState =
         AutodiscoveredProxySettingsProviderState.SHOULD_RETURN_NO_PROXY;

   /**
    * Stores the last found valid proxySettings.
    */
   private ProxySettings proxySettings;

   /**
    * Object that generates a list of options for proxy.
    */
   private ProxySettingsWithOriginProvider provider;

   /**
    * A validator used to verify if proxy settings which was returned from {@code provider} are valid.
    */
   private ProxySettingsValidator validator;

   public AutodiscoveredProxySettingsProvider() {
      this.provider = ProxyProviderFactory.getDefaultProvider(DEFAULT_CONNECTION_TEST_URI);
      this.validator = new DefaultProxySettingsValidator(DEFAULT_CONNECTION_TEST_URI);

      this.freshPeriod = MINIMAL_FRESH_PERIOD;
      this.proxySettings = ProxySettings.NO_PROXY;
      this.lastChange = Long.MIN_VALUE;
      this.proxyAuthenticationSchemes = ProxySettings.DEFAULT_PROXY_AUTHENTICATION_SCHEMES;
   }

   public AutodiscoveredProxySettingsProvider(long freshPeriod, URI connectionTestUri) {
      this(freshPeriod, connectionTestUri, ProxySettings.DEFAULT_PROXY_AUTHENTICATION_SCHEMES);
   }

   public AutodiscoveredProxySettingsProvider(long freshPeriod, URI connectionTestUri,
         Collection<String> proxyAuthenticationSchemes) {
      this.provider = ProxyProviderFactory.getDefaultProvider(connectionTestUri);
      this.validator = new DefaultProxySettingsValidator(connectionTestUri);

      this.freshPeriod = Math.max(MINIMAL_FRESH_PERIOD, freshPeriod);
      this.proxySettings = ProxySettings.NO_PROXY;
      this.lastChange = Long.MIN_VALUE;
      this.proxyAuthenticationSchemes = proxyAuthenticationSchemes;
   }

   /**
    * See interface doc. This method returns an instance of ProxySetting which depends on:
    *
    * 1. How last invocation ofting proxy settings ended
    *
    * 2. How much time passed since last invocation agreegated with minimum amount of time between two refresh
    * operations.
    *
    * 3. If the refresh operation of proxy settings will be initiated if necessary then the provided HTTP connection
    * configuration will be used as one of possible parameters of validation process.
    *
    * {@inheritDoc}.
    */
   @Override
   public synchronized ProxySettings getProxySettings(HttpConnectionConfig connectionConfig) {
      if (this.providerState ==
            AutodiscoveredProxySettingsProviderState.SHOULD_RETURN_NO_PROXY) {
         // We will discover next time.
         this.providerState = AutodiscoveredProxySettingsProviderState.SHOULD_DISCOVER;

         // We don't want to discover now.
         return ProxySettings.NO_PROXY;
      }

      // At last one discovery has happen.

      if (!isFresh()) {
         refresh(connectionConfig);
      }

      // At this point we may or may not have performed a refresh - the result is in the last proxySettings.

      log.debug("Providing proxy settings {} to the requestor.", this.proxySettings);
      return this.proxySettings;
   }

   /**
    * Determines if the proxy settings in use should be refreshed.
    *
    * @return true if the proxy settings are fresh. False if they should be refreshed.
    */
   boolean isFresh() {
      boolean fresh = (this.lastChange + this.freshPeriod) > System.currentTimeMillis();

      log.debug(
            "Proxy settings were refreshed for the last time at {}." +
                  " The refresh period is {} milliseconds. Refresh {} happen.",
            dateFormatter.format(new Date(this.lastChange)),
            this.freshPeriod,
            fresh ? "will not" : "will");

      return fresh;
   }

   /**
    * Obtains new proxy settings by invoking the autoconfiguring voting procedure and setting the result as last used
    * proxy settings.
    *
    * Initiates vote among the existing proxy settings providers, validates firstly obtained settings with a dedicated
    * validator, stores the bested proxy setting object.
    *
    * @param connectionConfig
    *           - an object wrapping configuration values that will validate obtained proxy settings.
    */
   synchronized void refresh(HttpConnectionConfig connectionConfig) {
      log.debug("Refreshing proxy settings with http connection config {}.", connectionConfig);

      Collection<ProxySettingsWithOrigin> collection = this.provider.getOptions();

      this.proxySettings = getFirstValidProxySettingsInCollection(collection, connectionConfig);
      this.lastChange = System.currentTimeMillis();
   }

   /**
    * @return Currently used validity time frame. The time frame is measured in milliseconds. Used exclusively for
    * testing the class.
    */
   long getFreshPeriod() {
      return this.freshPeriod;
   }

   /**
    * @return Last refresh time. The time is measured in milliseconds. Used exclusively for testing the class.
    */
   long getLastChange() {
      return this.lastChange;
   }

   /**
    * Replaces the underlying proxy setting provider. This is method is used for unit testing only.
    */
   void setProviderForUnitTestOnly(ProxySettingsWithOriginProvider provider) {
      this.provider = provider;
   }

   /**
    * Replaces the underlying proxy settings validator. This method is used for unit testing only.
    */
   void setValidatorForUnitTestOnly(ProxySettingsValidator validator) {
      this.validator = validator;
   }

   /**
    * Sets the valid recall period of any single proxy setting. This method is used for testing only.
    */
   void setRefreshPeriodForUnitTest(long freshPeriod) {
      this.freshPeriod = freshPeriod;
   }

   /**
    * Tests every object of given collection to be valid proxy setting to access given URI. The
    * very HTTP connection configuration will be used for this validation.
    *
    * @param collection
    *           - contains objects which represented as valid proxy settings.
    * @param connectionConfig
    *    - a parameter for validation of proxy settings
    * @return first valid proxy setting to access the given URI.
    */
   private ProxySettings getFirstValidProxySettingsInCollection(
         Collection<ProxySettingsWithOrigin> collection,
         HttpConnectionConfig connectionConfig) {
      log.debug("List of proxy settings from which will return the first valid one: {}", collection);

      for (ProxySettingsWithOrigin candidate : collection) {
         assert ProxySettings.DEFAULT_PROXY_AUTHENTICATION_SCHEMES.equals(this.proxySettings
               .getProxyAuthenticationSchemes());

         candidate.setProxyAuthenticationSchemes(this.proxyAuthenticationSchemes);

         if (this.validator.isValid(candidate, connectionConfig)) {
            log.debug("First valid proxy settings are {}.", candidate);
            return candidate;
         }
      }

      log.debug("No valid ProxySettings found, defaulting to NO_PROXY settings.");
      return ProxySettings.NO_PROXY;
   }

   public void setProxyConnectionTestUri(URI connectionTestUri) {
      this.provider = ProxyProviderFactory.getDefaultProvider(connectionTestUri);
      this.validator = new DefaultProxySettingsValidator(connectionTestUri);
   }

   public void setRefreshPeriod(long refreshPeriodInMinutes) {
      long refreshPeriodMillis = TimeUnit.MINUTES.toMillis(refreshPeriodInMinutes);
      if (refreshPeriodMillis > MINIMAL_FRESH_PERIOD) {
         this.freshPeriod = refreshPeriodMillis;
      }
   }

   private static enum AutodiscoveredProxySettingsProviderState {
      SHOULD_RETURN_NO_PROXY,
      SHOULD_DISCOVER;
   }
}
