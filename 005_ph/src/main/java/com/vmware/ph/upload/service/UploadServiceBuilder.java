/*
 * Collects connection limits, timeout, retry count, trust managers and the proxy choice through
 * chained setters, which may be called in any order before build. build creates the
 * HttpConnectionConfig, an Apache client for the PH server and the UploadService. The proxy for
 * the PH server client is chosen once, at build time: fixed settings win, otherwise the provider
 * is asked. The same settings and provider are passed on to UploadService, which resolves the
 * proxy again for each upload. maxRetries feeds both the HTTP retry handler and every uploader.
 */
package com.vmware.ph.upload.service;

import com.vmware.ph.client.api.impl.PhRestClientImpl;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.UploaderAbstractFactory;

import java.net.URI;
import java.util.Properties;

import javax.net.ssl.TrustManager;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds an {@link UploadService} for the PH server at a URL such as {@code https://host:443/ph}.
 */
public class UploadServiceBuilder {

   private final String phServerUrl;
   private final UploaderAbstractFactory uploaderFactory;
   private TrustManager[] trustManagers;
   /**
    * Defaults are 10 connections per route, 30 in total, a one-minute timeout in milliseconds and
    * 3 retries.
    */
   private int maxConnectionsPerRoute = 10;
   private int maxConnectionsTotal = 30;
   private int connectionTimeout = 60 * 1000;
   private int maxRetries = 3;
   private ProxySettings proxySettings;
   private ProxySettingsProvider proxySettingsProvider;

   public static UploadServiceBuilder createForCustomServer(String phServerUrl,
         UploaderAbstractFactory uploaderFactory) {
      return new UploadServiceBuilder(phServerUrl, uploaderFactory);
   }

   private UploadServiceBuilder(String phServerUrl, UploaderAbstractFactory uploaderFactory) {
      this.phServerUrl = phServerUrl;
      this.uploaderFactory = uploaderFactory;
   }

   public UploadServiceBuilder withTrustManagers(TrustManager[] trustManagers) {
      this.trustManagers = trustManagers;
      return this;
   }

   public UploadServiceBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   public UploadServiceBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   public UploadServiceBuilder withConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   public UploadServiceBuilder withMaxRetries(int maxRetries) {
      this.maxRetries = maxRetries;
      return this;
   }

   public UploadServiceBuilder withProxySettings(ProxySettings proxySettings) {
      this.proxySettings = proxySettings;
      return this;
   }

   public UploadServiceBuilder withProxyProvider(ProxySettingsProvider proxySettingsProvider) {
      this.proxySettingsProvider = proxySettingsProvider;
      return this;
   }

   public UploadService build() {
      HttpConnectionConfig connectionConfig =
            new HttpConnectionConfig(maxConnectionsPerRoute, maxConnectionsTotal, connectionTimeout, trustManagers);
      ProxySettings phServerProxy = proxySettings;
      if (phServerProxy == null && proxySettingsProvider != null) {
         phServerProxy = proxySettingsProvider.getProxySettings(connectionConfig);
      }
      // The retry handler resends a failed request up to maxRetries times. With false, requests
      // that were already sent in full are not resent. Credentials are null, so a provider is made
      // only if the proxy has a user.
      HttpClientBuilder httpClientBuilder = HttpClientSetup.createHttpClientBuilder(connectionConfig, phServerProxy, null)
            .setRetryHandler(new DefaultHttpRequestRetryHandler(maxRetries, false));

      // URI.create throws IllegalArgumentException when the URL is malformed.
      URI uri = URI.create(phServerUrl);
      Properties serverProperties = new Properties();
      serverProperties.setProperty("ph-server.hostname", uri.getHost());
      serverProperties.setProperty("ph-server.port",
            String.valueOf(uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80));
      // The path is stored as given, such as /ph; a URL without a path stores an empty string.
      serverProperties.setProperty("ph-server.path", uri.getPath());
      PhRestClientImpl phRestClient = new PhRestClientImpl(httpClientBuilder.build(), serverProperties, uri.getScheme());

      // The unresolved proxySettings, not phServerProxy, go to UploadService, so each upload
      // resolves its proxy through the provider again.
      return new UploadService(phRestClient, uploaderFactory, proxySettings, proxySettingsProvider, connectionConfig,
            maxRetries);
   }
}
