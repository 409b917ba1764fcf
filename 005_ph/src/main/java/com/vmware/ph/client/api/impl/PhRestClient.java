package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.model.upload.UploadDetails;

/**
 * The client responsible for the HTTP communication
 * with the Service
 */
public interface PhRestClient extends AutoCloseable {
   /**
    * Provides the manifest (in human readable form).
    */
   public String getManifest(String collectorId, String instanceId)
            throws PhClientConnectionException;

   /**
    * Sends a request to get information about the next step in the upload
    * process.
    */
   public UploadDetails sendUploadRequest(String collectorId, String instanceId,
            String uploadId, long fileSize) throws PhClientConnectionException;

   @Override
   public void close();
}
