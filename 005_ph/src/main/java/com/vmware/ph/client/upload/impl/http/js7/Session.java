/*
 * Defines the remote operations HttpUploader needs: create and enter a folder, upload a file into
 * the current folder with progress callbacks, and release the connection.
 */
package com.vmware.ph.client.upload.impl.http.js7;

import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;
import java.io.IOException;

interface Session {

    void mkdir(String remotePath) throws IOException;

    void cwd(String remotePath) throws IOException;
    
    void upload(File file, String remoteFileName, TransferProgressListener iTransferProgressListener) throws IOException, UploadFailedException;

    void close();
}
