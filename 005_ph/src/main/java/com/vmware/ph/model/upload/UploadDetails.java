package com.vmware.ph.model.upload;

import com.vmware.ph.upload.model.UploadServerInfo;

/**
 * The PH server's answer to an upload request: the upload server to send the file to, and the deployment id that
 * names the remote folder and file.
 */
public class UploadDetails {
   public String deploymentId;
   public UploadServerInfo uploadServer;
}
