/*
 * Runs a JScape8 upload through the AbstractUploader framework: the inherited connection settings,
 * together with the file and remote location given to uploadOverride, are handed to a
 * Jscape8PutFile, which is run on the calling thread.
 */
package com.vmware.ph.client.upload.impl.http.js8;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.impl.AbstractUploader;

import java.io.File;

/**
 * Uploader based on JScape8.
 */
public class UploaderImpl extends AbstractUploader {

   /**
    * All arguments go unchanged to AbstractUploader, whose inherited fields uploadOverride reads
    * later.
    */
   public UploaderImpl(final String protocol,
                       final String host,
                       final int port,
                       final String username,
                       final String password,
                       final long chunkSize,
                       final ProxySettings ps,
                       final String deploymentTypeFolderPrefix,
                       final TransferProgressListener progressListener,
                       final int maxResumesBeforeFailure) {
      super(protocol,
            host,
            port,
            username,
            password,
            chunkSize,
            ps,
            deploymentTypeFolderPrefix,
            progressListener,
            maxResumesBeforeFailure);
   }

   @SuppressWarnings("boxing")
   @Override
   protected void uploadOverride(final File file,
                                 final File remoteFile,
                                 final boolean shouldCreateFolder,
                                 final ProxySettings ps) throws Exception {

      // remoteFile must have a parent, since getParentFile() returns null otherwise; only the
      // parent path is converted, and the name goes separately as the remote file name.
      final String unixFolder =
         toUnixPathIfNeeded(remoteFile.getParentFile()
            .getPath());

      // Callable
      final Jscape8PutFile u = new Jscape8PutFile(protocol,
                                                  host,
                                                  port,
                                                  getUsernameWithoutDomain(username),
                                                  getDomainOnly(username),
                                                  password,
                                                  ps,
                                                  file,
                                                  unixFolder,
                                                  remoteFile.getName(),
                                                  chunkSize,
                                                  uploadState,
                                                  maxResumesBeforeFailure,
                                                  shouldCreateFolder);

      // Runs synchronously with up to maxResumesBeforeFailure attempts, each resuming at the
      // failed chunk; after the last failure it throws UploadFailedException. uploadState gets
      // each chunk's last byte offset as progress.
      u.call();
   }
}
