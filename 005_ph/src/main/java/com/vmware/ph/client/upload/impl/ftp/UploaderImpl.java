/*
 * FTP implementation of AbstractUploader. Each call opens a new FtpUploader with the stored
 * settings and the per-call proxy, logs in, and uploads resuming from the shared UploadState.
 */
package com.vmware.ph.client.upload.impl.ftp;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.impl.AbstractUploader;

import java.io.File;

public class UploaderImpl extends AbstractUploader {

   public UploaderImpl(String protocol, String host, int port,
         String username, String password, long chunkSize, ProxySettings ps, String deploymentTypeFolderPrefix,
         TransferProgressListener progressListener,
         int maxResumesBeforeFailure) {
      super(protocol, host, port, username, password, chunkSize, ps, deploymentTypeFolderPrefix,
            progressListener, maxResumesBeforeFailure);
   }

   @Override
   protected void uploadOverride(File file, File remoteFile,
         boolean shouldCreateFolder, ProxySettings proxySettings) throws Exception {
      // Try-with-resources logs out and disconnects even when login or upload throws.
      try (FtpUploader ftpUploader = new FtpUploader(
            this.protocol, this.host, this.port,
            this.username, this.password,
            proxySettings)) {

         ftpUploader.connectLoginAndInit();
         String unixPathName = toUnixPathIfNeeded(remoteFile.getPath());
         // Zero on the first attempt, otherwise the last absolute offset reported. Passing
         // uploadState as the listener keeps it updated for the next call.
         long origRemoteSize = this.uploadState.getUploadProgress();
         ftpUploader.uploadFile(
               file,
               shouldCreateFolder,
               unixPathName,
               origRemoteSize,
               this.uploadState);
      }
   }

}
