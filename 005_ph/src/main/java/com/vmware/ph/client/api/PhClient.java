package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * The main public interface responsible for the interaction
 * between the client library and the Service
 */
public interface PhClient extends AutoCloseable {
   public Future<?> upload(String collectorId, String instanceId, String uploadId, File file)
            throws IOException, PhClientConnectionException;

   public Future<?> sendPayload(Payload payload, PayloadEnvelope envelope, String uploadId)
            throws PhClientConnectionException;

   public String getManifest(String collectorId, String instanceId)
            throws PhClientConnectionException;

   /**
    * Buffers CDF objects; they are uploaded in batches, when the buffer fills or the upload period elapses.
    */
   public void add(CdfAble... cdf);

   public void add(Collection<? extends CdfAble> cdf);

   @Override
   public void close();
}
