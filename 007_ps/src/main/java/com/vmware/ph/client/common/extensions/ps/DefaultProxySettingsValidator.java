package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.HttpClientSetup;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ProxySettingsValidator} which obtains HTTP response from server using proxy settings
 * and response code 200 is a required response condition.
 */
public class DefaultProxySettingsValidator implements ProxySettingsValidator {
   private static final Logger log = LoggerFactory.getLogger(DefaultProxySettingsValidator.class);

   /**
    * Expected response code.
    */
   public static final int EXPECTED_RESPONSE_CODE = 200;

   /**
    * HTTP request that tests connectivity through selected proxy settings.
    */
   private final HttpGet validationRequest;

   /**
    * HTTP client builder to be used for selected proxy settings verification.
    */
   private final HttpClientBuilder httpClientBuilder;

   /**
    * Constructor with the URI used to test connectivity.
    *
    * @param uri URI used to test connectivity.
    */
   public DefaultProxySettingsValidator(URI uri) {
       this(new HttpGet(uri), HttpClientBuilder.create());
   }

   /**
    * Constructor.
    *
    * @param validationRequest
    *           - request to validate if server is reachable by given proxy settings.
    * @param httpClientBuilder
    *           - builder to create {@code CloseableHttpClient} that use given proxy settings.
    */
   DefaultProxySettingsValidator(HttpGet validationRequest, HttpClientBuilder httpClientBuilder) {
      this.validationRequest = validationRequest;
      this.httpClientBuilder = httpClientBuilder;
   }

   /**
    * See interface doc.
    *
    * @see ProxySettingsValidator#isValid(ProxySettings, HttpConnectionConfig)
    */
   @Override
   public boolean isValid(ProxySettings proxySettings, HttpConnectionConfig connectionConfig) {
      log.debug("Validating proxy settings: {} ", proxySettings);

      HttpClientSetup.setupHttpClientBuilder(this.httpClientBuilder, connectionConfig, proxySettings,
            new BasicCredentialsProvider());

      boolean res = false;

      CloseableHttpClient httpClient = null;
      CloseableHttpResponse response = null;

      // The proxy is validated by sending a test HTTP request through it.
      try {
         httpClient = this.httpClientBuilder.build();
         log.debug("Executing request {} with proxy settings {}.", this.validationRequest, proxySettings);

         response = httpClient.execute(this.validationRequest);

         res = processResponse(response);

         log.debug("Result of validating proxySettings {} is '{}'.", proxySettings, res);

         return res;
      } catch (Exception e) {
         log.debug("An exception was caugh while validating proxy settings {} via request {}." +
               " These proxy settings do not ensure connectivity to the requested site and they will not be used " +
               "for accessing it.",
               proxySettings, this.validationRequest, e);

         return false;
      } finally {
         this.validationRequest.reset();

         IOUtils.closeQuietly(response);
         IOUtils.closeQuietly(httpClient);
      }
   }

   protected boolean processResponse(CloseableHttpResponse response) {
      int code = response.getStatusLine().getStatusCode();

      log.debug("Validating reachability: {} DONE. Response code {}.", this.validationRequest, code);

      return code == EXPECTED_RESPONSE_CODE;
   }
}
