package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.extension.ExtensionUtil;
import com.vmware.ph.client.upload.impl.UploaderFactory;
import com.vmware.ph.utils.StringUtil;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.extension.AuditFilePayloadExtension;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.service.UploadService;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.annotation.NotThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a fluent interface for constructing a PhClient instance,
 * and setting properties specific to it.
 *
 * This builder is not thread safe.
 *
 * For a general instruction on collectors, see {@link Collector}
 *
 * @see Collector
 * @see PhClient
 *
 */
@NotThreadSafe
public class PhClientBuilder implements Cloneable {
   public static final String CLIENT_CONFIG_PROPERTIES = "client-config.properties";

   static final String PH_PRODUCTION_SERVER_URL_KEY = "ph-prod-server.url";
   static final String PH_TEST_SERVER_URL_KEY = "ph-test-server.url";
   static final String PH_SERVER_HOSTNAME_KEY = "ph-server.hostname";
   static final String PH_SERVER_PORT_KEY = "ph-server.port";
   static final String PH_SERVER_PATH_KEY = "ph-server.path";
   static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

   private static PropertiesLoader propertiesLoader = new PropertiesLoader();
   private static TempFolderSystemPropertyLoader tempFolderLoader = new TempFolderSystemPropertyLoader();

   private static final String CEIP_FOLDER = getTempFolderForCeipProgram();
   static final String AUDIT_FOLDER = CEIP_FOLDER + "audit" + File.separator;
   static final String BUFFER_FOLDER = CEIP_FOLDER + "buffering" + File.separator;
   static final String AUDIT_FILE_NAME = "sent-to-vmware.txt";
   static final boolean DEFAULT_AUDIT_FILE_ROTATION_ENABLED = true;
   static final int DEFAULT_AUDIT_FILE_SIZE_LIMIT_BYTES = 8 * 1024 * 1024;
   static final int DEFAULT_AUDIT_FILE_HISTORY_COUNT = 3;
   private static final long MINIMAL_BUFFER_SIZE_IN_BYTES = 1 * 1024 * 1024;
   // 5 MB
   static final long DEFAULT_BUFFER_SIZE_IN_BYTES = 5 * 1024 * 1024;
   // 7 days
   static final long DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS = 7 * 24 * 60 * 60 * 1000;

   private static final Logger log = LoggerFactory
         .getLogger(PhClientBuilder.class);

   private String phServerUrl;
   private final Collector collector;
   private final PhClientImplInstantiator phClientInstantiator;
   private final UploadServiceBuilderInstantiator uploadServiceBuilderInstantiator;
   private final ExtensionUtil extensionUtil = ExtensionUtil.getInstance();

   private ProxySettingsProvider proxySettingsProvider;
   private ProxySettings proxySettings;

   private PayloadAuditPersister payloadAuditPersister;
   private int maxRetries = 3;
   private int maxConnectionsTotal = 30;
   private int maxConnectionsPerRoute = 10;
   private int connectionTimeout = 60 * 1000;
   private AuditFileConfig auditFileConfig;
   private long bufferSizeInBytes = DEFAULT_BUFFER_SIZE_IN_BYTES;
   private long bufferUploadPeriodMillis = DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS;
   private String bufferFolder;

   private KeyStore ks;
   private CeipConfigProvider ceipConfigProvider;

   private boolean enableBuffering = true;

   /**
    * Creates a PhClientBuilder for the given environment
    *
    * @param env Environment - PRODUCTION or TESTING
    * @param collector the Collector and Contact information of the application
    *                  for which the PhClientImpl instances that are produced by
    *                  this builder are meant to upload payloads
    * @return a PhClientBuilder which builds instances configured for the given environment
    */
   public static PhClientBuilder create(Environment env, Collector collector) {
      Properties props = propertiesLoader
            .loadConfigProps(CLIENT_CONFIG_PROPERTIES);
      String serverUrl = null;
      if (Environment.PRODUCTION.equals(env)) {
         serverUrl = props.getProperty(PH_PRODUCTION_SERVER_URL_KEY);
      } else {
         serverUrl = props.getProperty(PH_TEST_SERVER_URL_KEY);
      }
      if (serverUrl == null) {
         final String errorMessage =
               "The PhClientBuilder is configured with empty serverUrl property. "
                     + "This is not programatically recoverable error and the program cannot continue. "
                     + "This issue may occur if the configuration file " + CLIENT_CONFIG_PROPERTIES
                     + " is missing from the classpath, or if its content is incorrectly changed. "
                     + "Please contact the PH library dev team.";
         throw new PhClientException(errorMessage);
      }
      return new PhClientBuilder(serverUrl, collector);
   }

   /**
    * Creates a PhClientBuilder for the PH server that the properties name: {@value #PH_SERVER_HOSTNAME_KEY},
    * {@value #PH_SERVER_PORT_KEY} and {@value #PH_SERVER_PATH_KEY}, over http unless {@link #enableHttps()}
    * is called. Buffering is disabled, since no collector is known.
    *
    * @param serverProperties the PH server's address
    * @return a PhClientBuilder which builds instances for that server
    */
   public static PhClientBuilder create(Properties serverProperties) {
      String serverUrl = "http://" + serverProperties.getProperty(PH_SERVER_HOSTNAME_KEY) + ":"
            + serverProperties.getProperty(PH_SERVER_PORT_KEY) + serverProperties.getProperty(PH_SERVER_PATH_KEY, "");
      return new PhClientBuilder(serverUrl, null).setEnableBuffering(false);
   }

   /**
    * As {@link #create(Properties)}, where what the given properties leave out is taken from
    * {@value #CLIENT_CONFIG_PROPERTIES}.
    */
   public static PhClientBuilder createWithDefaults(Properties serverProperties) {
      Properties props = new Properties();
      props.putAll(propertiesLoader.loadConfigProps(CLIENT_CONFIG_PROPERTIES));
      props.putAll(serverProperties);
      return create(props);
   }

   /**
    * Switches the connections to the PH server to https.
    *
    * @return this
    */
   public PhClientBuilder enableHttps() {
      this.phServerUrl = this.phServerUrl.replaceFirst("^http:", "https:");
      return this;
   }

   /**
    * Creates a PhClientBuilder with buffering disabled, for when you only need to perform simple file uploads
    *
    * @param env Environment - PRODUCTION or TESTING
    * @param collector the Collector and Contact information of the application
    *                  for which the PhClientImpl instances that are produced by
    *                  this builder are meant to upload payloads
    * @return a PhClientBuilder which builds instances without buffering
    */
   public static PhClientBuilder createForSimpleFileUploads(Environment env, Collector collector) {
      return create(env, collector).setEnableBuffering(false);
   }

   /**
    * Creates a PhClientBuilder with the given serverUrl
    *
    * @param serverUrl the server url to which {@code Payload} instances will be
    *                  sent
    * @param collector the Collector and Contact information of the application
    *                  for which the PhClientImpl instances that are produced by
    *                  this builder are meant to upload payloads
    * @return a PhClientBuilder which builds instances uploading to the passed
    *         serverUrl
    */
   public static PhClientBuilder createForCustomServer(String serverUrl, Collector collector) {
      return new PhClientBuilder(serverUrl, collector);
   }

   /**
    * @param proxySettingsProvider a {@code ProxySettingsProvider} instance from
    *                              which a {@code ProxySettings} instance can be
    *                              obtained if needed
    * @return this
    */
   public PhClientBuilder setProxyProvider(final ProxySettingsProvider proxySettingsProvider) {
      try {
         Validate.notNull(proxySettingsProvider);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.proxySettingsProvider = proxySettingsProvider;
      return this;
   }

   /**
    * @param payloadAuditPersister a {@code PayloadAuditPersister} instance for persisting the payload audit
    * @return this
    */
   public PhClientBuilder setPayloadAuditPersister(final PayloadAuditPersister payloadAuditPersister) {
      try {
         Validate.notNull(payloadAuditPersister);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.payloadAuditPersister = payloadAuditPersister;
      return this;
   }

   /**
    * @param proxySettings the {@code ProxySettings} to use for uploads; when set,
    *                      they take precedence over a {@code ProxySettingsProvider}
    * @return this
    */
   public PhClientBuilder setProxySettings(final ProxySettings proxySettings) {
      try {
         Validate.notNull(proxySettings);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.proxySettings = proxySettings;
      return this;
   }

   /**
    * @param maxRetries {@code maxRetries} how many times (maximum) upload a
    *                   paylods, that were not uploaded before
    * @return this
    */
   public PhClientBuilder setMaxRetries(final int maxRetries) {
      try {
         Validate.isTrue(maxRetries > 0, "The maxRetries argument must be a non-zero, positive interger.");
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.maxRetries = maxRetries;
      return this;
   }

   /**
    * By default the audit file is 'sent-to-vmware.txt' in the collector's subfolder
    * of the CEIP audit folder.
    *
    * A different {@link AuditFileConfig} can be set by using this method. It is applied
    * only when an {@link AuditFilePayloadExtension} is loaded.
    *
    * @param config the config of the file in which the client wants to audit
    *
    * @return this
    */
   public PhClientBuilder setAuditFileConfig(AuditFileConfig config) {
      try {
         Validate.notNull(config);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.auditFileConfig = config;
      return this;
   }

   /**
    * @param bufferSizeInBytes - buffer size in bytes - the maximum size of the buffer folder, after which it will be automatically uploaded;
    *        An IllegalArgumentException is thrown if one tries to set the buffer folder size to a value lower
    *        than {@link PhClientBuilder#MINIMAL_BUFFER_SIZE_IN_BYTES}; if this method is not called, then the default buffer size limit of
    *        {@link PhClientBuilder#DEFAULT_BUFFER_SIZE_IN_BYTES} will be set by default on the PhClient created with this builder
    * @return this
    */
   public PhClientBuilder setBufferSizeInBytes(final long bufferSizeInBytes) {
      if (bufferSizeInBytes < MINIMAL_BUFFER_SIZE_IN_BYTES) {
         throw new IllegalArgumentException("The buffering API needs at least " + MINIMAL_BUFFER_SIZE_IN_BYTES + " bytes "
               + "of size to function correctly. The provided value is lower and as a result the PhClient creation fails. "
               + "Please provide a value that larger or equal to the minimal.");
      }
      this.bufferSizeInBytes = bufferSizeInBytes;
      return this;
   }

   /**
    * @param bufferUploadPeriodMillis - the period of time in milliseconds since the last upload of buffered data,
    *        after which another upload attempt will be executed. It must not be negative. If {@code
    *        setBufferUploadPeriodMillis} is not called, then the default value {@link
    *        PhClientBuilder#DEFAULT_BUFFER_UPLOAD_PERIOD_MILLIS} will be used
    * @return this
    */
   public PhClientBuilder setBufferUploadPeriodMillis(long bufferUploadPeriodMillis) {
      if (bufferUploadPeriodMillis < 0) {
         throw new IllegalArgumentException("bufferUploadPeriodMillis is the period of time in milliseconds since the last upload of buffered data, "
               + "after which another upload attempt will be executed. It must be positive, but it is = " + bufferUploadPeriodMillis + ". "
               + "Please pass a positive value.");
      }
      this.bufferUploadPeriodMillis = bufferUploadPeriodMillis;
      return this;
   }

   /**
    * @param bufferFolder - buffer folder, where payloads will be temporarily persisted before upload to the PH Server, if any exception occurs;
    *        if this method is not called, then by default the subfolder 'vmware/ceip/buffering/&lt;collectorId&gt;/' of the folder in the
    *        JVM system property 'java.io.tmpdir' is used
    * @return this
    */
   public PhClientBuilder setBufferFolder(final String bufferFolder) {
      if (StringUtil.isEmptyOrNull(bufferFolder)) {
         throw new IllegalArgumentException("You are trying to change the default buffer folder, but the provided bufferFolder value is blank. "
               + "The Buffering API cannot work without a buffer folder and as a result the PhClient cannot be created. "
               + "Please provide a non-blank value for bufferFolder, or not call this method and use the default $TMP subfolder value.");
      }
      this.bufferFolder = bufferFolder;
      return this;
   }

   /**
    * @param maxConnectionsTotal the maximum total allowed number of connections
    *                            to be open during an upload attempt
    *                            {@code @default 30}
    * @return this
    */
   public PhClientBuilder setMaxConnectionsTotal(int maxConnectionsTotal) {
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   /**
    * @param maxConnectionsPerRoute the maximum allowed number of connections to
    *                               be open per route during an upload attempt
    *                               @default 10
    * @return this
    */
   public PhClientBuilder setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   /**
    * @param connectionTimeout - the total timeout for a connection to be
    *                          established with PH servers, before trying
    *                          subsequent retries
    * @return this The default value is 60 sec.
    */
   public PhClientBuilder setConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   /**
    * @param ceipConfigProvider if this configuration provider reports that
    *                           CEIP is not enabled, then no payloads will be
    *                           added by the added client
    * @return this The default value is always true.
    */
   public PhClientBuilder setCeipConfigProvider(final CeipConfigProvider ceipConfigProvider) {
      try {
         Validate.notNull(ceipConfigProvider);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.ceipConfigProvider = ceipConfigProvider;
      return this;
   }

   /**
    * Sets the list of CA certificates that will be accepted by the Http client
    *
    * @param trustedCertificates
    *           the trusted CA certificates
    * @return this
    * @throws CertificateException if the key store cannot be initialized
    */
   public PhClientBuilder setAcceptedIssuers(X509Certificate[] trustedCertificates)
         throws CertificateException {
      try {
         Validate.notEmpty(trustedCertificates);
         Validate.noNullElements(trustedCertificates);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      try {
         ks = KeyStore.getInstance(KeyStore.getDefaultType());
         ks.load(null, null);
         int cnt = 1;
         for (X509Certificate cert : trustedCertificates) {
            ks.setCertificateEntry(
                  cert.getSubjectDN().getName() + "_" + cnt++, cert);
         }
         return this;
      } catch (IOException | NoSuchAlgorithmException | KeyStoreException e) {
         String msg = "This should never happen. You should investigate further: "
                  + e.getMessage();
         log.error(msg, e);
         throw new Bug(msg, e);
      }
   }

   /**
    * Builds a PhClientImpl with the configurations set as previously set
    * by the methods in this class
    *
    * @return a configured PhClientImpl instance
    */
   public PhClient build() {
      log.debug("building PhClientImpl with audit file : " + this.auditFileConfig.getFilePath());
      log.debug("building PhClientImpl with buffering folder : " + this.bufferFolder);
      initPayloadAuditPersister();

      UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      UploadServiceBuilder builder = uploadServiceBuilderInstantiator
            .create(phServerUrl, uploaderFactory);

      log.debug("building PhClientImpl with ssl CA keystore: {}", ks);
      if (ks != null) {
         try {
            TrustManagerFactory factory = TrustManagerFactory
                  .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(ks);
            TrustManager[] trustManagers = factory.getTrustManagers();

            builder.withTrustManagers(trustManagers);
         } catch (NoSuchAlgorithmException | KeyStoreException e) {
            String message =
                  "Intialization of TrustManagerFactory failed beacause of "
                        + e.getMessage()
                        + ". Please, contact the system administrators with this error.";
            log.error(message, e);
            throw new Bug(message, e);
         }
      }

      builder.withMaxConnectionsPerRoute(maxConnectionsPerRoute)
            .withMaxRetries(maxRetries)
            .withConnectionTimeout(connectionTimeout)
            .withMaxConnectionsTotal(maxConnectionsTotal);
      if (proxySettings != null) {
         builder.withProxySettings(proxySettings);
      } else {
         builder.withProxyProvider(proxySettingsProvider);
      }
      UploadService uploadService = builder.build();

      return phClientInstantiator
            .createPhClient(payloadAuditPersister, uploadService, collector, bufferUploadPeriodMillis,
                  bufferSizeInBytes, bufferFolder, ceipConfigProvider, enableBuffering);
   }

   /**
    * If this builder has no payloadAuditPersister set, initiated it.
    * It will be an extension (PayloadAuditExtension) if such is located on the classpath,
    * otherwise it will be PayloadAuditPersister.NO_AUDIT
    */
   private void initPayloadAuditPersister() {
      if (payloadAuditPersister == null) {
         AuditFilePayloadExtension extension =
               extensionUtil.loadExtension(AuditFilePayloadExtension.class);
         if (extension == null) {
            log.debug("No PayloadAuditExtension loaded. Audit is disabled"
               + " - using PayloadAuditPersister.NO_AUDIT.");
            payloadAuditPersister = PayloadAuditPersister.NO_AUDIT;
         } else {
            log.debug("PayloadAuditExtension successfully loaded. Setting auditFileConfig to it"
                  + " with filePath = {}", auditFileConfig.getFilePath());
            extension.setAuditFileConfiguration(auditFileConfig);
            payloadAuditPersister = extension;
         }
      }
   }

   /**
    * Buffering is enabled by default; createForSimpleFileUploads disables it.
    */
   private PhClientBuilder setEnableBuffering(boolean enableBuffering) {
      this.enableBuffering = enableBuffering;
      return this;
   }

   public enum Environment {
      PRODUCTION, TESTING
   }

   static String getTempFolderForCeipProgram() {
      String baseFolder = tempFolderLoader.getTempFolderSystemProperty();
      if (StringUtils.isBlank(baseFolder)) {
         baseFolder = File.separator;
      } else if (!baseFolder.endsWith(File.separator)) {
         baseFolder += File.separator;
      }

      return baseFolder + "vmware" + File.separator + "ceip" + File.separator;
   }

   private PhClientBuilder(String phServerUrl, Collector collector) {
      if (StringUtil.isEmptyOrNull(phServerUrl)) {
         throw new Bug("The phServerUrl is null and this is a bug. As a result the PhClient creation cannot be done. "
               + "Please contact the PhoneHome team.");
      }
      this.phServerUrl = phServerUrl;
      this.collector = collector;
      this.phClientInstantiator = new PhClientImplInstantiator();
      this.uploadServiceBuilderInstantiator = new UploadServiceBuilderInstantiator();
      String collectorFolder = collector == null ? "" : collector.getCollectorId() + File.separator;
      this.auditFileConfig = new AuditFileConfig(AUDIT_FOLDER + collectorFolder + AUDIT_FILE_NAME,
            DEFAULT_AUDIT_FILE_ROTATION_ENABLED, DEFAULT_AUDIT_FILE_SIZE_LIMIT_BYTES,
            DEFAULT_AUDIT_FILE_HISTORY_COUNT);
      this.bufferFolder = BUFFER_FOLDER + collectorFolder;
      this.ceipConfigProvider = new CeipConfigProvider() {
         @Override
         public boolean isCeipEnabled() {
            return true;
         }
      };
   }

   static class UploadServiceBuilderInstantiator {
      public UploadServiceBuilder create(String phServerUrl,
            UploaderAbstractFactory uploaderFactory) {
         return UploadServiceBuilder.createForCustomServer(phServerUrl, uploaderFactory);
      }
   }

   static class PhClientImplInstantiator {
      public PhClientImpl createPhClient(PayloadAuditPersister persister,
            UploadService uploadService, Collector collector, long bufferUploadPeriodMillis,
            long bufferSizeInBytes, String bufferFolder, CeipConfigProvider ceipConfigProvider, final boolean enableBuffering) {
         if (enableBuffering) {
            return new PhClientImpl(persister, uploadService, collector,
                  bufferUploadPeriodMillis, bufferSizeInBytes, bufferFolder, ceipConfigProvider);
         }
         return new PhClientImpl(persister, uploadService, ceipConfigProvider);
      }
   }

   static class PropertiesLoader {
      private final InputStreamLoader inputStreamLoader;

      public PropertiesLoader() {
         inputStreamLoader = new InputStreamLoader();
      }

      public Properties loadConfigProps(String propertiesFileName) {
         Properties props = new Properties(System.getProperties());
         try (InputStream inputStream = inputStreamLoader.load(propertiesFileName)) {
            if (inputStream != null) {
               props.load(inputStream);
            } else {
               throw new Bug(String.format("Failed to load the config '%s'", propertiesFileName));
            }
         } catch (IOException e) {
            log.error(e.toString(), e);
            throw new Bug(String.format("Failed to load the config '%s'", propertiesFileName), e);
         }

         return props;
      }
   }

   static class InputStreamLoader {
      public InputStream load(String fileName) {
         ClassLoader classLoader = PhClientBuilder.class.getClassLoader();
         return classLoader.getResourceAsStream(fileName);
      }
   }

   static class TempFolderSystemPropertyLoader {
      public String getTempFolderSystemProperty() {
         return System.getProperty(JAVA_IO_TMPDIR);
      }
   }
}
