package com.vmware.ph.client.upload;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;

public interface Uploader {
   void uploadFile(File file, File remoteFile, boolean shouldCreateFolder, ProxySettings proxySettings) throws UploadFailedException;
   
   public static class Name {
   
      public static String getRemoteFolder(String deploymentId, String uploadId, String deploymentTypeFolderPrefix) {
         return "/" + deploymentTypeFolderPrefix + deploymentId + "_" + uploadId + "/";
      }
   
      /**
       * @param uploadId
       *           An ID to insert in the file name so that it can identified on the destination side.
       */
      public static String getRemoteName(File file, String deploymentId,
            String uploadId) {
         return file.length() + "_" + deploymentId + "_" + uploadId + ".tar";
      }
   }
   
}
