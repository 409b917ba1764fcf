/*
 * Turns an HttpConnectionConfig and optional proxy settings into settings on an Apache
 * HttpClientBuilder: pool limits, one timeout, a TLS context built from the configured trust
 * managers, and the proxy with its preferred schemes and credentials. createHttpClientBuilder
 * starts from a fresh builder. setupHttpClientBuilder can also be applied to a builder that the
 * caller has already configured.
 */
package com.vmware.ph.upload;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Applies the connection settings (pool sizes, timeout, trusted certificates) and the proxy to an
 * {@link HttpClientBuilder}.
 */
public class HttpClientSetup {

   public static HttpClientBuilder createHttpClientBuilder(HttpConnectionConfig connectionConfig,
         ProxySettings proxySettings, CredentialsProvider credentialsProvider) {
      HttpClientBuilder builder = HttpClientBuilder.create();
      setupHttpClientBuilder(builder, connectionConfig, proxySettings, credentialsProvider);
      return builder;
   }

   /**
    * A {@code null} proxy, or one without a host name, means a direct connection.
    */
   public static void setupHttpClientBuilder(HttpClientBuilder builder, HttpConnectionConfig connectionConfig,
         ProxySettings proxySettings, CredentialsProvider credentialsProvider) {
      builder.setMaxConnPerRoute(connectionConfig.getMaxConnectionsPerRoute());
      builder.setMaxConnTotal(connectionConfig.getMaxConnectionsTotal());
      // The single connection timeout bounds both opening a socket and waiting for a pooled
      // connection. No socket read timeout is set here.
      RequestConfig.Builder requestConfig = RequestConfig.custom()
            .setConnectTimeout(connectionConfig.getConnectionTimeout())
            .setConnectionRequestTimeout(connectionConfig.getConnectionTimeout());

      // Without trust managers the builder keeps its own SSL context. With them, the null key
      // managers mean no client certificate is offered, and the null SecureRandom lets the
      // provider choose one.
      if (connectionConfig.getTrustManagers() != null) {
         try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, connectionConfig.getTrustManagers(), null);
            builder.setSSLContext(sslContext);
         } catch (GeneralSecurityException e) {
            // Wrapped in an unchecked exception so that callers need not declare security
            // exceptions.
            throw new IllegalStateException("Cannot set up TLS with the given trust managers.", e);
         }
      }

      // The caller's credentials provider is reused and the proxy entry is added to it, which
      // changes the caller's object. A new BasicCredentialsProvider is made only when none was
      // given and the proxy has a user.
      CredentialsProvider credentials = credentialsProvider;
      if (proxySettings != null && proxySettings.getHostname() != null) {
         HttpHost proxy = new HttpHost(proxySettings.getHostname(), proxySettings.getPort());
         builder.setProxy(proxy);
         requestConfig.setProxyPreferredAuthSchemes(proxySettings.getProxyAuthenticationSchemes());
         if (StringUtils.isNotBlank(proxySettings.getUsername())) {
            if (credentials == null) {
               credentials = new BasicCredentialsProvider();
            }
            // AuthScope(proxy) limits these credentials to the proxy's host and port, so they are
            // not offered to the target servers.
            credentials.setCredentials(new AuthScope(proxy), proxySettings.retrieveCredentials());
         }
      } else {
         // The explicit null clears any proxy already on the builder, which matters when
         // setupHttpClientBuilder is applied to a reused builder.
         builder.setProxy(null);
      }
      if (credentials != null) {
         builder.setDefaultCredentialsProvider(credentials);
      }
      builder.setDefaultRequestConfig(requestConfig.build());
   }

   private HttpClientSetup() {
   }
}
