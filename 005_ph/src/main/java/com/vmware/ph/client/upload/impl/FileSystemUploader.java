/*
 * Uploader that copies into a local folder instead of sending to a network host. The target is a
 * subfolder of uploadDir named after the last path component of remoteFile, and it is created when
 * missing. Proxy settings are ignored.
 */
package com.vmware.ph.client.upload.impl;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.exceptions.Exceptions;
import com.vmware.ph.client.upload.Uploader;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemUploader implements Uploader {

   private final Logger log = LoggerFactory.getLogger(getClass());
   
   private final File uploadDir;
   
   public FileSystemUploader(File uploadDir) {
      this.uploadDir = uploadDir;
   }
   
   public File getUploadFolder() {
      return uploadDir;
   }
   
   @Override
   public void uploadFile(File file, File remoteFile,
         boolean shouldCreateFolder, ProxySettings proxySettings) throws UploadFailedException {
      File thisUploadDir = new File(uploadDir, remoteFile.getName());
      
      // Fails with Validate's IllegalArgumentException, not UploadFailedException, when the folder
      // is missing and mkdirs cannot create it.
      Validate.isTrue(
            thisUploadDir.isDirectory() || thisUploadDir.mkdirs(),
            "Folder " + uploadDir 
            + " does not exist and cannot be created.");
      
      log.debug("Uploading {} to {} ...", file.getName(), thisUploadDir);
      try {
         if (file.isDirectory()) {
            // A directory source with shouldCreateFolder false copies nothing and returns without
            // error.
            if (shouldCreateFolder) {
               FileUtils.copyDirectoryToDirectory(
                     file,
                     thisUploadDir);
            }
         } else {
            FileUtils.copyFileToDirectory(
                  file, 
                  thisUploadDir);
         }
         
      } catch (IOException e) {
         String message = "Unable to upload " + file + ".";
         // Only IO errors from the copy are converted here, and the original error is kept as
         // cause.
         Exceptions.logAsErrorAndThrow(log, message, new UploadFailedException(message, e));
      }
      
   }

}
