/*
 * Read side of progress: returns how far an upload has got.
 */
package com.vmware.ph.client.upload;

public interface TransferProgressProvider {
    public long getUploadProgress();
}
