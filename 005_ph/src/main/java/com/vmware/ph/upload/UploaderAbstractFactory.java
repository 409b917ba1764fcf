package com.vmware.ph.upload;

import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.Uploader;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.model.UploadServerInfo;

/**
 * Creates the {@link Uploader} that speaks the protocol of an upload server.
 */
public interface UploaderAbstractFactory {

   Uploader buildUploader(UploadServerInfo serverInfo, ProxySettings proxySettings,
         TransferProgressListener progressListener, int maxResumesBeforeFailure,
         HttpConnectionConfig connectionConfig);
}
