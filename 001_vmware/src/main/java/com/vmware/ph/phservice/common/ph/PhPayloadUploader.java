/*
 * Uploads telemetry payloads and files on the supplied executor. Each upload creates its own
 * client from the factory, uses it for one send and then closes it. The asynchronous methods
 * submit a Callable that calls the matching blocking method, so the returned Future completes with
 * the result of the client's own upload future, or fails with its exception. A
 * PhClientConnectionException raised inside the try blocks is rethrown as PayloadUploadException.
 */
package com.vmware.ph.phservice.common.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.phservice.common.cdf.PayloadUploader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PhPayloadUploader implements PayloadUploader {
   private final PhClientFactory _phClientFactory;
   private final ExecutorService _executorService;

   public PhPayloadUploader(PhClientFactory phClientFactory, ExecutorService executorService) {
      this._phClientFactory = phClientFactory;
      this._executorService = executorService;
   }

   /**
    * This uploader has no configuration check and reports itself as enabled unconditionally.
    */
   public boolean isEnabled() {
      return true;
   }

   /**
    * Returns at once; calling get() on the returned Future either yields the client's upload
    * result or throws ExecutionException wrapping whatever uploadPayloadBlocking threw.
    */
   public Future<?> uploadPayload(final Payload20 payload, final PayloadEnvelope envelope, final String uploadId) {
      return this._executorService.submit(new Callable<Object>() {
         public Object call() throws PayloadUploader.PayloadUploadException, InterruptedException, ExecutionException {
            return PhPayloadUploader.this.uploadPayloadBlocking(payload, envelope, uploadId);
         }
      });
   }

   public Future<?> uploadFile(final String collectorId, final String instanceId, final String uploadId, final File fileToUpload) {
      return this._executorService.submit(new Callable<Object>() {
         public Object call() throws PayloadUploader.PayloadUploadException, InterruptedException, ExecutionException {
            return PhPayloadUploader.this.uploadFileBlocking(collectorId, instanceId, uploadId, fileToUpload);
         }
      });
   }

   /**
    * The client is chosen by the envelope's collector. The calling thread blocks until the
    * client's send completes, and the client is closed on both the success and failure paths.
    */
   public Object uploadPayloadBlocking(Payload20 payload, PayloadEnvelope envelope, String uploadId) throws PayloadUploader.PayloadUploadException, InterruptedException, ExecutionException {
      try {
         PhClient phClient = this._phClientFactory.createPhClient(envelope.getCollector());
         Throwable primaryException = null;

         Object uploadResult;
         try {
            Future<?> uploadTask = phClient.sendPayload(payload, envelope, uploadId);
            // get() blocks; InterruptedException and ExecutionException propagate to the caller
            // unchanged.
            uploadResult = uploadTask.get();
         } catch (Throwable e) {
            // The upload failure is recorded so that a later close failure is attached to it
            // instead of replacing it.
            primaryException = e;
            throw e;
         } finally {
            // A failure while closing is kept as suppressed when the upload itself failed.
            if (phClient != null) {
               if (primaryException != null) {
                  try {
                     phClient.close();
                  } catch (Throwable closeException) {
                     primaryException.addSuppressed(closeException);
                  }
               } else {
                  // On success, an exception from close propagates to the caller.
                  phClient.close();
               }
            }

         }

         return uploadResult;
      } catch (PhClientConnectionException e) {
         throw new PayloadUploader.PayloadUploadException(e);
      }
   }

   private Object uploadFileBlocking(String collectorId, String instanceId, String uploadId, File fileToUpload) throws PayloadUploader.PayloadUploadException, InterruptedException, ExecutionException {
      // The Collector is built from the two ids so that the factory can pick the client, as the
      // envelope's collector does in the payload path.
      PhClient phClient = this._phClientFactory.createPhClient(new Collector(collectorId, instanceId));

      try {
         Future<?> uploadTask = phClient.upload(collectorId, instanceId, uploadId, fileToUpload);
         return uploadTask.get();
      } catch (PhClientConnectionException e) {
         throw new PayloadUploader.PayloadUploadException(e);
      } catch (IOException e) {
         throw new PayloadUploader.PayloadUploadException(e);
      } finally {
         // The client is closed whether the upload succeeded or failed.
         phClient.close();
      }
   }
}
