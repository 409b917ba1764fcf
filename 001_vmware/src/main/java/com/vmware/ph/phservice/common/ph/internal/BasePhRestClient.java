/*
 * Base for REST clients that talk to the telemetry host. It holds the target environment, a CEIP
 * consent source and an HTTP client, and gives subclasses static helpers that build https URIs for
 * sending data and for querying stored objects. One constructor builds its own pooled HTTP client
 * with fixed limits and optional proxy settings; the other takes a ready client. Instances are
 * AutoCloseable, and close() releases the HTTP client.
 */
package com.vmware.ph.phservice.common.ph.internal;

import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.HttpClientSetup;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public abstract class BasePhRestClient implements AutoCloseable {
   /**
    * Both URI helpers target this single host; the environment only affects isProd().
    */
   private static final String PH_HOST = "telemetry.example";
   private static final Log _log = LogFactory.getLog(BasePhRestClient.class);
   /**
    * Pool limits passed to HttpConnectionConfig: up to 10 connections per route and 30 in total.
    */
   private static final int MAX_CONNECTIONS_TOTAL = 30;
   private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
   private static final int CONNECTION_TIMEOUT = 60000;
   private final PhClientBuilder.Environment _environment;
   private final CeipConfigProvider _ceipConfigProvider;
   /**
    * Protected so that subclasses can issue requests directly; it is released by close().
    */
   protected final CloseableHttpClient _httpClient;

   public BasePhRestClient(PhClientBuilder.Environment environment, ProxySettingsProvider proxySettingsProvider, CeipConfigProvider ceipConfigProvider) {
      this(environment, buildHttpClient(proxySettingsProvider), ceipConfigProvider);
   }

   /**
    * Environment and consent provider must be non-null or a NullPointerException is thrown;
    * httpClient is not checked, so a null client fails only when it is first used or closed.
    */
   public BasePhRestClient(PhClientBuilder.Environment environment, CloseableHttpClient httpClient, CeipConfigProvider ceipConfigProvider) {
      this._environment = Objects.requireNonNull(environment);
      this._httpClient = httpClient;
      this._ceipConfigProvider = Objects.requireNonNull(ceipConfigProvider);
   }

   /**
    * An IOException on close is logged at debug level and swallowed, so close() declares no
    * checked exception.
    */
   public void close() {
      try {
         this._httpClient.close();
      } catch (IOException e) {
         _log.debug("Failed to close HTTP client.", e);
      }

   }

   protected boolean isCeipEnabled() {
      return this._ceipConfigProvider.isCeipEnabled();
   }

   protected boolean isProd() {
      // Only PRODUCTION counts as production; every other environment returns false.
      return this._environment == PhClientBuilder.Environment.PRODUCTION;
   }

   protected static URI createPhSendUri(String urlPath, String collectorId, String collectorInstanceId, String collectionId, String version, Map<String, String> additionalUrlParams) throws URISyntaxException {
      URIBuilder uriBuilder = (new URIBuilder()).setScheme("https").setHost(PH_HOST).setPath(urlPath).setParameter("_c", collectorId);
      if (version != null) {
         uriBuilder.setParameter("_v", version);
      }

      if (collectorInstanceId != null) {
         uriBuilder.setParameter("_i", collectorInstanceId);
      }

      if (collectionId != null) {
         uriBuilder.setParameter("_n", collectionId);
      }

      if (additionalUrlParams != null) {
         for (Map.Entry<String, String> entry : additionalUrlParams.entrySet()) {
            // addParameter appends instead of replacing, so an extra key such as "_c" gives a
            // second parameter rather than overriding the first.
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
         }
      }

      return uriBuilder.build();
   }

   /**
    * collectorId is always set; the other filters appear only when non-null. For example, a
    * sinceTimestamp of 1500 becomes since=1500.
    */
   protected static URI createObjectQueryUri(String urlPath, String collectorId, String collectorInstanceId, String dataType, String objectId, Long sinceTimestamp) throws URISyntaxException {
      URIBuilder uriBuilder = (new URIBuilder()).setScheme("https").setHost(PH_HOST).setPath(urlPath);
      uriBuilder.setParameter("collectorId", collectorId);
      if (collectorInstanceId != null) {
         uriBuilder.setParameter("deploymentId", collectorInstanceId);
      }

      if (dataType != null) {
         uriBuilder.setParameter("type", dataType);
      }

      if (objectId != null) {
         uriBuilder.setParameter("objectId", objectId);
      }

      if (sinceTimestamp != null) {
         uriBuilder.setParameter("since", Long.toString(sinceTimestamp));
      }

      return uriBuilder.build();
   }

   private static CloseableHttpClient buildHttpClient(ProxySettingsProvider proxySettingsProvider) {
      HttpConnectionConfig httpConnectionConfig = new HttpConnectionConfig(MAX_CONNECTIONS_PER_ROUTE, MAX_CONNECTIONS_TOTAL, CONNECTION_TIMEOUT, null);
      // Without a provider, null proxy settings are passed on to HttpClientSetup.
      ProxySettings proxySettings = proxySettingsProvider != null ? proxySettingsProvider.getProxySettings(httpConnectionConfig) : null;
      // Each built client gets its own fresh, empty BasicCredentialsProvider.
      HttpClientBuilder httpClientBuilder = HttpClientSetup.createHttpClientBuilder(httpConnectionConfig, proxySettings, new BasicCredentialsProvider());
      return httpClientBuilder.build();
   }
}
