/*
 * Base for uploaders that talk to a remote host. It keeps the connection settings and one
 * UploadState. Its uploadFile wraps the subclass's uploadOverride with entry and exit tracing. Any
 * exception from uploadOverride becomes an UploadFailedException and is handed to
 * Exceptions.logAsErrorAndThrow. Subclasses read the protected fields directly and can use
 * toUnixPathIfNeeded to build remote paths.
 */
package com.vmware.ph.client.upload.impl;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.exceptions.Exceptions;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.UploadState;
import com.vmware.ph.client.upload.Uploader;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploader implements Uploader {

   public AbstractUploader(String protocol, String host, int port,
         String username, String password, long chunkSize, ProxySettings ps, String deploymentTypeFolderPrefix,
         TransferProgressListener progressListener,
         int maxResumesBeforeFailure) {
      super();
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.proxySettings = ps;

      this.chunkSize = chunkSize;
      this.deploymentTypeFolderPrefix = deploymentTypeFolderPrefix;
      // Created once per uploader, so the offset recorded by one upload attempt is still there for
      // the next call, which lets a subclass resume.
      this.uploadState = new UploadState(progressListener);

      this.maxResumesBeforeFailure = maxResumesBeforeFailure;
   }

   protected final Logger log = LoggerFactory.getLogger(getClass());
   
   protected final String protocol;
   protected final String host;
   protected final int port;
   protected final String username;
   protected final String password;
   protected final String deploymentTypeFolderPrefix;

   protected final UploadState uploadState;

   protected final ProxySettings proxySettings;

   protected final int maxResumesBeforeFailure;
   
   protected final long chunkSize;
   
   @Override
   public void uploadFile(File file, File destFile, boolean shouldCreateFolder,
         ProxySettings proxySettings)
               throws UploadFailedException {
      Exceptions.traceEnteringWithInput(log,
            "localFile=" + file.getAbsolutePath() + ", "
                  + "remoteFile=" + destFile.getPath() + ", "
                  + "proxySettings="
                  + proxySettings);
      // Stays FAILED unless uploadOverride returns normally, so the exit trace in finally reports
      // the real outcome.
      String res = "FAILED";
      try {
         uploadOverride(file, destFile, shouldCreateFolder, proxySettings);
         res = "SUCCESS";
      } catch (Exception e) {
         UploadFailedException ufe;
         // Existing UploadFailedException subtypes pass through unchanged so callers can still
         // tell them apart; anything else is wrapped with the original as cause.
         if (e instanceof UploadFailedException) {
            ufe = (UploadFailedException) e;
         } else {
            ufe = new UploadFailedException(e);
         }
         Exceptions.logAsErrorAndThrow(log,
               "Upload failed."
                     + " Could not upload local file " + file
                     + " to " + destFile.getAbsolutePath(),
               ufe);
      } finally {
         Exceptions.traceExitingWithResult(log, res);
      }
   }

   protected static String getDomainOnly(String usernameWithDomain) {
      String[] userAndDomain = usernameWithDomain.split("@");
      return 1 < userAndDomain.length ? userAndDomain[1] : "";
   }

   protected static String getUsernameWithoutDomain(String usernameWithDomain) {
      String[] userAndDomain = usernameWithDomain.split("@");
      return userAndDomain[0];
   }

   /*
    * On Windows, replaces backslashes with forward slashes, which are used as
    * separators on the remote side.
    */
   protected String toUnixPathIfNeeded(String pathName) {
      // Null passes through. Backslashes are replaced only when os.name starts with windows in any
      // letter case, so a\b.tar becomes a/b.tar there and stays unchanged elsewhere.
      if (null != pathName) {
         String os = System.getProperty("os.name");
         if (null != os
               && os.toLowerCase().startsWith("windows")) {
            pathName = pathName.replace("\\", "/");
         }
      }
      return pathName;
   }

   protected abstract void uploadOverride(File file, File destFile,
         boolean shouldCreateFolder, ProxySettings proxySettings)
               throws Exception;
}
