/*
 * Decides whether a fixed HTTP GET to a given URI succeeds through given proxy settings. isValid
 * optionally installs a proxy route on a shared client builder, builds a fresh client, and sends
 * the one request it holds. Only a 200 status counts as valid; any exception counts as invalid.
 * The request and builder live in fields, so calls on one instance share them.
 */
package com.vmware.ph.client.common.ps;

import com.vmware.ph.common.net.ProxySettings;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates if we can execute request using given proxy settings.
 *
 */
public class DefaultProxySettingsValidator implements ProxySettingsValidator {
   private static final Logger log = LoggerFactory.getLogger(DefaultProxySettingsValidator.class);

   /**
    * Only this exact status counts as success; redirects and other 2xx codes make isValid return
    * false.
    */
   public static final int EXPECTED_RESPONSE_CODE = 200;

   private final HttpGet validationRequest;
   private final HttpClientBuilder httpClientBuilder;
   private final HttpHostCreator httpHostCreator;

   public DefaultProxySettingsValidator(URI uri) {
      // Builds the default client builder with an empty credentials provider and the default host
      // creator.
      this(new HttpGet(uri), createHttpClientBuilder(), new HttpHostCreator());
   }

   /**
    * Package-private so the request, builder and host creator can be supplied directly instead of
    * created here.
    */
   DefaultProxySettingsValidator(
         HttpGet validationRequest,
         HttpClientBuilder httpClientBuilder,
         HttpHostCreator httpHostCreator) {
      this.validationRequest = validationRequest;
      this.httpClientBuilder = httpClientBuilder;
      this.httpHostCreator = httpHostCreator;
   }

   /**
    * @see ProxySettingsValidator#isValid(ProxySettings)
    */
   @Override
   public boolean isValid(ProxySettings proxySettings) {
      // Null settings or a blank hostname mean a direct connection, so the route planner of an
      // earlier candidate is cleared.
      if (proxySettings != null && !StringUtils.isBlank(proxySettings.getHostname())) {
         HttpHost proxy = httpHostCreator.createHttpHost(proxySettings);
         DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
         httpClientBuilder.setRoutePlanner(routePlanner);
         CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
         if (!StringUtils.isBlank(proxySettings.getUsername())) {
            credentialsProvider.setCredentials(new AuthScope(proxy), proxySettings.retrieveCredentials());
         }
         httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      } else {
         httpClientBuilder.setRoutePlanner(null);
      }

      log.debug("Validating proxySettings = " + proxySettings);

      CloseableHttpClient httpClient = null;
      CloseableHttpResponse response = null;
      try {
         // A new client is built on every call and closed in the finally block.
         httpClient = httpClientBuilder.build();
         response = httpClient.execute(validationRequest);
         int code = response.getStatusLine().getStatusCode();
         log.debug("Response code = " + code);
         return code == EXPECTED_RESPONSE_CODE;
      } catch (Exception e) {
         log.error("Error while validating proxy " + proxySettings, e);
      } finally {
         // Resets the shared HttpGet so that the same request object can be executed again on the
         // next call.
         validationRequest.reset();
         IOUtils.closeQuietly(response);
         IOUtils.closeQuietly(httpClient);
      }

      return false;
   }

   /**
    * Registers an empty BasicCredentialsProvider as the default for clients built from this
    * builder.
    */
   private static HttpClientBuilder createHttpClientBuilder() {
      HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

      httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

      return httpClientBuilder;
   }

   /**
    * Package-level seam that turns settings into an HttpHost from the hostname and port only;
    * username and password go to the credentials provider in isValid.
    */
   static class HttpHostCreator {
      HttpHost createHttpHost(ProxySettings proxySettings) {
         return new HttpHost(proxySettings.getHostname(), proxySettings.getPort());
      }
   }
}
