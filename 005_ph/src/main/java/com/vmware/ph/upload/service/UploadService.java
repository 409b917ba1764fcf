package com.vmware.ph.upload.service;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.impl.PhRestClient;
import com.vmware.ph.client.upload.Uploader;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.model.upload.UploadDetails;
import com.vmware.ph.upload.UploaderAbstractFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the PH server (manifests, upload requests) and sends the uploaded data to the upload server that the PH
 * server names, with the {@link Uploader} that the factory builds for it.
 */
public class UploadService {

   private static final Logger log = LoggerFactory.getLogger(UploadService.class);

   private final PhRestClient phRestClient;
   private final UploaderAbstractFactory uploaderFactory;
   private final ProxySettings proxySettings;
   private final ProxySettingsProvider proxySettingsProvider;
   private final HttpConnectionConfig connectionConfig;
   private final int maxRetries;
   private final ExecutorService uploadExecutor = Executors.newCachedThreadPool(
         new BasicThreadFactory.Builder().namingPattern("ph-upload-%d").daemon(true).build());

   UploadService(PhRestClient phRestClient, UploaderAbstractFactory uploaderFactory, ProxySettings proxySettings,
         ProxySettingsProvider proxySettingsProvider, HttpConnectionConfig connectionConfig, int maxRetries) {
      this.phRestClient = phRestClient;
      this.uploaderFactory = uploaderFactory;
      this.proxySettings = proxySettings;
      this.proxySettingsProvider = proxySettingsProvider;
      this.connectionConfig = connectionConfig;
      this.maxRetries = maxRetries;
   }

   public String getManifest(String collectorId, String instanceId) throws PhClientConnectionException {
      return phRestClient.getManifest(collectorId, instanceId);
   }

   /**
    * Uploads {@code length} bytes of {@code data} on another thread. The data is first copied to a temporary file,
    * so the stream is read whole even when the upload fails; then the upload is requested from the PH server and
    * the file is sent to the upload server of its answer. The returned future fails with the cause of a failure.
    */
   public Future<?> upload(final String collectorId, final String instanceId, final String uploadId,
         final InputStream data, final long length) {
      return uploadExecutor.submit(() -> {
         File file = File.createTempFile("ph-upload-" + uploadId, ".tmp");
         try {
            try (InputStream in = data) {
               Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (file.length() != length) {
               throw new IOException("Expected " + length + " bytes to upload, but the stream held " + file.length());
            }
            UploadDetails details = phRestClient.sendUploadRequest(collectorId, instanceId, uploadId, length);
            ProxySettings proxy = getProxySettings();
            Uploader uploader = uploaderFactory.buildUploader(details.uploadServer, proxy, null, maxRetries,
                  connectionConfig);
            File remoteFile = new File(Uploader.Name.getRemoteFolder(details.deploymentId, uploadId, ""),
                  Uploader.Name.getRemoteName(file, details.deploymentId, uploadId));
            log.debug("Uploading {} bytes for uploadId {} to {}", length, uploadId, remoteFile);
            uploader.uploadFile(file, remoteFile, true, proxy);
            return null;
         } finally {
            Files.deleteIfExists(file.toPath());
         }
      });
   }

   /**
    * @return the proxy to upload through, or {@code null} for a direct connection
    */
   private ProxySettings getProxySettings() {
      ProxySettings proxy = proxySettings;
      if (proxy == null && proxySettingsProvider != null) {
         proxy = proxySettingsProvider.getProxySettings(connectionConfig);
      }
      return proxy == null || proxy.getHostname() == null ? null : proxy;
   }

   public void close() {
      uploadExecutor.shutdown();
      phRestClient.close();
   }
}
