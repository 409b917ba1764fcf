/*
 * Sends telemetry data to an upload service in three ways: uploading an existing file, uploading a
 * Payload that is serialized on the fly, and buffering CDF-able items through an aggregator. Each
 * of these paths checks CEIP consent first and, when consent is off, either returns a future whose
 * get throws or returns without doing anything. A Payload is persisted to the audit file,
 * serialized once into a byte counter to learn its gzipped size, then serialized again on a single
 * daemon thread into a pipe that the upload service reads. Buffered items are handed to the
 * aggregator on a pool of ten daemon threads, and close shuts down the executors, the aggregator
 * and the upload service in that order.
 */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Governed;
import com.vmware.ph.client.api.commondataformat.Id;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.AuditFileWritingFailedException;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.client.api.impl.aggregation.Aggregator;
import com.vmware.ph.client.api.impl.aggregation.AggregatorFactory;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.exceptions.system.ConnectionException;
import com.vmware.ph.upload.service.UploadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link PhClient} implementation that uploads the payload data through an instance of {@link UploadService}.
 */
@ThreadSafe
class PhClientImpl implements PhClient {
   
   /**
    * Used in the entry and exit log messages so they carry the class name without the package.
    */
   private static final String SIMPLE_CLASS_NAME = PhClientImpl.class.getSimpleName();

   private static Logger log = LoggerFactory.getLogger(PhClientImpl.class);

   /**
    * Capacity of the pipe between the serialization thread and the upload reader: 8 * 1024 = 8192
    * bytes; the writer blocks once this many bytes are unread.
    */
   private static final int UPLOAD_PIPE_BUFFER_SIZE = 8 * 1024;
   
   private final FileSystemOperationsWrapper fileSystemOperationsWrapper;
   /**
    * Runs one serialization at a time in submission order, so a second payload waits until the
    * first one's pipe has been fully written.
    */
   private final ExecutorService payloadSerializationTaskExecutor;
   private final ExecutorService aggregationTasksExecutor;
   private final PayloadSerializer serializer;
   private final PayloadAuditPersister payloadAuditPersister;
   private final UploadService uploadService;
   private final CeipConfigProvider ceipConfigProvider;
   /**
    * Null when no aggregator factory was given; add() then throws UnsupportedOperationException.
    */
   private final Aggregator aggregator;
   
   /**
    * Buffering-enabled variant; the collector supplies the ids under which the aggregator buffers
    * and uploads.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       UploadService uploadService,
                       Collector collector,
                       long bufferUploadPeriodMillis,
                       long bufferSizeInBytes,
                       String bufferFolder,
                       CeipConfigProvider ceipConfigProvider) {
      this(payloadAuditPersister,
           new FileSystemOperationsWrapper(),
           new PayloadSerializer(),
           uploadService,
           collector,
           bufferUploadPeriodMillis,
           bufferSizeInBytes,
           bufferFolder,
           AggregatorFactory.getInstance(),
           ceipConfigProvider);
   }
   
   /**
    * Buffering-disabled variant: the null aggregator factory keeps the constructor from
    * dereferencing the null collector.
    */
   public PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                       UploadService uploadService,
                       CeipConfigProvider ceipConfigProvider) {
      this(payloadAuditPersister,
           new FileSystemOperationsWrapper(),
           new PayloadSerializer(),
           uploadService,
           null,
           0,
           0,
           null,
           null,
           ceipConfigProvider);
   }
   
   PhClientImpl(PayloadAuditPersister payloadAuditPersister,
                FileSystemOperationsWrapper fileSystemOperationsWrapper,
                PayloadSerializer serializer,
                UploadService uploadService,
                Collector collector,
                long bufferUploadPeriodMillis,
                long bufferSizeInBytes,
                String bufferFolder,
                AggregatorFactory aggregatorFactory,
                CeipConfigProvider ceipConfigProvider) {
      this.payloadAuditPersister = payloadAuditPersister;
      this.fileSystemOperationsWrapper = fileSystemOperationsWrapper;
      this.serializer = serializer;
      this.uploadService = uploadService;
      this.ceipConfigProvider = ceipConfigProvider;
      // When a factory is given, the collector must be non-null, or getCollectorId throws
      // NullPointerException here.
      if(aggregatorFactory != null) {
         this.aggregator = aggregatorFactory.getAggregator(
               collector.getCollectorId(),
               collector.getCollectorInstanceId(),
               bufferUploadPeriodMillis,
               bufferSizeInBytes,
               bufferFolder,
               payloadAuditPersister,
               uploadService,
               ceipConfigProvider);
      }
      else {
         this.aggregator = null;
      }
      // Both executors are created for every instance, including ones without an aggregator.
      aggregationTasksExecutor = initAggregatorExecutorService();
      payloadSerializationTaskExecutor = singleThreadServiceWithNamedThread("ph-payload-serialization-task");
   }
   
   private ExecutorService singleThreadServiceWithNamedThread(String nameOfThread) {
      // The pattern has no counter placeholder, so the single thread gets exactly this name;
      // daemon threads do not keep the JVM alive.
      ThreadFactory factory = new BasicThreadFactory.Builder().namingPattern(nameOfThread).daemon(true).build();
      return Executors.newSingleThreadExecutor(factory);
   }

   private ExecutorService initAggregatorExecutorService() {
      ThreadFactory factory = new BasicThreadFactory.Builder()
            .namingPattern("aggregation-workerthread-%d")
            .daemon(true)
            .build();
      // Ten workers share an unbounded queue, so add() never blocks, and items from separate add
      // calls can reach the aggregator in any order.
      return Executors.newFixedThreadPool(10, factory);
   }
   
  /**
   * Uploads the specified file through the {@link UploadService}.
   */
   @Override
   public Future<?> upload(String collectorId,
                           String instanceId,
                           String uploadId,
                           File fileToUpload) throws IOException, PhClientConnectionException {
      // Validate.notEmpty throws NullPointerException on null and IllegalArgumentException on
      // empty; the catch turns the first into the second so callers see only
      // IllegalArgumentException.
      try {
         Validate.notEmpty(collectorId);
         Validate.notEmpty(uploadId);
         Validate.notNull(fileToUpload);
      } catch(NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      // File.length() returns 0 for a file that does not exist, so a missing file is rejected here
      // as well as an empty one.
      if(fileToUpload.length() <= 0) {
         throw new IllegalArgumentException("The file to be uploaded must have size > 0.");
      }
      
      log.debug("Entering {}.upload() with arguments: collectorId={}, instanceId={}, uploadId={}, fileToUpload={}",
                SIMPLE_CLASS_NAME, collectorId, instanceId, uploadId, fileToUpload.getAbsoluteFile());
      try {
         // Consent is checked only after validation, so bad arguments are rejected even when CEIP
         // is off.
         if(!ceipConfigProvider.isCeipEnabled()){
            return getCeipDisabledFuture();
         }
         
         // The opened stream is handed to the upload service; a FileNotFoundException from opening
         // it propagates as the declared IOException.
         return uploadService.upload(
               collectorId,
               instanceId,
               uploadId,
               fileSystemOperationsWrapper.createStream(fileToUpload),
               fileToUpload.length());
      }
      catch (ConnectionException e) {
         throw new PhClientConnectionException(e);
      }
      finally {
         // Runs on every exit, including when validation of consent or the upload throws.
         log.debug("Exiting {}.upload() with arguments: collectorId={}, instanceId={}, uploadId={}, fileToUpload={}",
                   SIMPLE_CLASS_NAME, collectorId, instanceId, uploadId, fileToUpload.getAbsoluteFile());
      }
  }

   @Override
   public String getManifest(String collectorId, String instanceId) throws PhClientConnectionException {
      // Only the collector id is checked; getManifest does not consult CEIP consent.
      try {
         Validate.notEmpty(collectorId);
      } catch(NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      
      log.debug("Entering {}.getManifest() with arguments: collectorId={}, instanceId={}",
                SIMPLE_CLASS_NAME, collectorId, instanceId);
      try {
         return uploadService.getManifest(collectorId, instanceId);
      }
      finally {
         log.debug("Exiting {}.getManifest() with arguments: collectorId={}, instanceId={}",
                   SIMPLE_CLASS_NAME, collectorId, instanceId);
      }
   }
   
  /**
   * Uploads the specified {@link Payload}.
   * <p>
   * The {@link Payload} is persisted to the audit file, then serialized to a piped stream on a separate thread,
   * and the stream is uploaded through the {@link UploadService}.
   * <p>
   * If CEIP is not enabled, the returned future throws an {@link ExecutionException} when calling {@code get()}.
   */
   @Override
   public Future<?> sendPayload(Payload payload, PayloadEnvelope envelope, @Governed.Format @Id.Scope.Universe String uploadId)
         throws PhClientConnectionException {
      try {
         Validate.notNull(payload);
      } catch(NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      // A payload with neither resources nor free-form data is rejected before the envelope is
      // looked at.
      if(payload.getResources().size() == 0 && payload.getFreeforms().size() == 0) {
         throw new IllegalArgumentException("The payload to be uploaded must have at least one Resource or FreeFormData");
      }
      try {
         Validate.notNull(envelope);
         Validate.notNull(envelope.getCollector());
         Validate.notNull(envelope.getCollector().getCollectorId());
         Validate.notEmpty(uploadId);
      } catch(NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      
      final Future<?> result;
      // The audit copy is written before uploading, so if persisting throws
      // AuditFileWritingFailedException nothing is uploaded.
      if(ceipConfigProvider.isCeipEnabled()){
         persistPayloadInAuditFile(payload, envelope, uploadId);
         result = uploadPayload(payload, envelope, uploadId);
      }
      else {
         result = getCeipDisabledFuture();
      }
      
      return result;
   }

   /**
    * The message goes to standard output as well as the debug log.
    */
   private Future<?> getCeipDisabledFuture() {
      final String msg = "sendPayload will not upload any data - " + getCeipDisabledMessage();
      System.out.println(msg);
      log.debug(msg);
      return new Future<Void>() {
         
         @Override
         public boolean isDone() {
            return true;
         }
         
         @Override
         public boolean isCancelled() {
            return false;
         }
         
         @Override
         public Void get(long timeout, TimeUnit unit) throws InterruptedException,
                                                             ExecutionException,
                                                             TimeoutException {
            // The timeout is ignored; the call fails at once like get().
            return get();
         }
         
         @Override
         public Void get() throws InterruptedException, ExecutionException {
            // Every call throws, wrapping a PhClientException that carries the consent message.
            throw new ExecutionException(new PhClientException(msg));
         }
         
         @Override
         public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
         }
      };
   }

   /**
    * The message includes the provider's toString so the log shows which provider reported consent
    * as off.
    */
   private String getCeipDisabledMessage() {
      return "Customer Experience Improvement Program (CEIP) is not enabled. As a result the data will not be uploaded."
            + " The isCeipEnabled call was executed against " + CeipConfigProvider.class.getSimpleName() + "="
            + ceipConfigProvider + " You can enable data upload by agreeing to CEIP consent (or by configuring another "
            + CeipConfigProvider.class.getSimpleName() + ".";
   }
   
   @Override
   public void add(CdfAble... cdf) {
      // A null element passes through here and is rejected by the collection overload.
      List<CdfAble> list = Arrays.asList(cdf);
      add(list);
   }
   
   @Override
   public void add(final Collection<? extends CdfAble> cdf) {
      // This check comes before the consent check, so an instance without buffering throws even
      // when CEIP is off.
      if(aggregator == null) {
         throw new UnsupportedOperationException(
               "This instance of PhClientImpl has been created with disabled buffering of uploads. Thus the add() method is not supported.");
      }
      if (!ceipConfigProvider.isCeipEnabled()) {
         String msg = "Data will not be added in the buffer - " + getCeipDisabledMessage();
         System.out.println(msg);
         log.debug(msg);
         return;
      }

      log.trace("Submitting a task for buffering of a CDF-ables {}", cdf);
      // All elements are checked before any task is submitted, so a null causes the whole call to
      // be rejected with nothing queued.
      for(CdfAble element : cdf) {
         if(null == element) {
            throw new NullPointerException("Null values for " + CdfAble.class.getSimpleName() + " is not accepted.");
         }
      }
      // The task iterates the caller's collection later on a worker thread, not a copy, so the
      // caller should not change it after this call.
      aggregationTasksExecutor.submit(new Runnable() {
                                         
         @Override
         public void run() {
            // A RuntimeException is only logged; elements after the failing one in the same call
            // are not added.
            try {
               for(CdfAble c : cdf) {
                  aggregator.add(c);
               }
            } catch(RuntimeException e) {
               String msg = "Buffering operation failed. " +
                     "If this error persists, this means that the buffering feature is not working and " +
                     "no data will be buffered and uploaded. " +
                     "For more information see the message of the underlying exception. " +
                     "Please contact the PhoneHome team. ";
               log.error(msg, e);
            }
         }
      });
   }
   
   private void persistPayloadInAuditFile(Payload payload, PayloadEnvelope envelope, String uploadId) {
      // Without a persister, auditing is skipped and the upload still proceeds.
      if(null != payloadAuditPersister) {
         try {
            payloadAuditPersister.persistPayload(payload, envelope);
         } catch(IOException e) {
            log.error("IO Exception during persistance of a payload for uploadId = " + uploadId, e);
            // The checked IOException becomes unchecked so sendPayload keeps its declared
            // exceptions.
            throw new AuditFileWritingFailedException(e);
         }
      }
   }
   
   private Future<?> uploadPayload(final Payload payload, final PayloadEnvelope envelope, final String uploadId)
         throws PhClientConnectionException {
      // The upload service needs the length up front, but the pipe cannot report it, so the
      // payload is serialized once just to count bytes; this relies on the second pass producing
      // the same number of bytes.
      long sizeInBytes = calculateUploadSizeInBytes(payload, envelope, uploadId);
      
      final PipedOutputStream os = new PipedOutputStream();
      final PipedInputStream is = new PipedInputStream(UPLOAD_PIPE_BUFFER_SIZE);
      try {
         // Connecting a freshly created pair cannot fail, which is why a failure is reported as a
         // Bug.
         is.connect(os);
      } catch(IOException e) {
         throw new Bug("Impossible since piped streams are used correctly");
      }
      
      Callable<Void> serializationTask = new Callable<Void>() {

         @Override
         public Void call() throws Exception {
            serializePayload(payload, envelope, os);
            return null;
         }
      };
      // Serialization starts before the upload reads; the writer fills the 8192-byte pipe and then
      // blocks until the upload service consumes data.
      payloadSerializationTaskExecutor.submit(serializationTask);
      // Consent is read again because it may have changed since sendPayload checked it; in that
      // case the caller receives null instead of a Future.
      if(!ceipConfigProvider.isCeipEnabled()){
         log.debug("Upload is disabled by the ceipConfigProvider = " + ceipConfigProvider);
         // nothing reads the pipe, so the serialization must not wait for a reader
         IOUtils.closeQuietly(is);
         return null;
      }
      
      String collectorId = envelope.getCollector().getCollectorId();
      String instanceId = envelope.getCollector().getCollectorInstanceId();
      try {
         // The returned future belongs to the upload service, which reads the pipe until the
         // serializer closes its end.
         return uploadService.upload(collectorId, instanceId, uploadId, is, sizeInBytes);
      } catch(ConnectionException e) {
         // Closing the read end makes the serializer's next write fail, so the serialization
         // thread ends instead of blocking on a full pipe.
         IOUtils.closeQuietly(is);
         throw new PhClientConnectionException(e);
      }
   }
   
   /**
    * The size is returned in number of bytes that will be served by reading from an {@link InputStream} wrapper
    */
   long calculateUploadSizeInBytes(Payload payload, PayloadEnvelope envelope, String uploadId) {
      // The counter wraps the discarding stream and sits under the gzip layer, so it counts
      // compressed bytes, gzip header and trailer included.
      CountingOutputStream stream = new CountingOutputStream(new NullOutputStream());
      serializePayload(payload, envelope, stream);
      long result = stream.getByteCount();
      log.trace("Upload size for uploadId = {} is {}", uploadId, result);
      return result;
   }
   
   void serializePayload(Payload payload, PayloadEnvelope envelope, final OutputStream os) {
      try {
         // Closing the gzip stream writes the trailer and closes os; for the pipe, that close is
         // what signals end of data to the upload reader.
         try(OutputStream gzipOut = new GZIPOutputStream(os)) {
            log.trace(Thread.currentThread().getName() + " start payload serialization.");
            serializer.serialize(payload, envelope, CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(gzipOut));
            log.trace(Thread.currentThread().getName() + " end payload serialization.");
         }
      } catch(IOException e) {
         // On the pipe path a read end closed by the upload side also lands here, and the Bug
         // stays inside the unobserved serialization future.
         throw new Bug("IO Exception during in-memory serialization of payload must be a bug.", e);
      }
   }

   @Override
   public void close() {
      log.trace("Entering " + SIMPLE_CLASS_NAME + ".close()");
      try{
         // Any serialization still writing into a pipe is interrupted, and queued ones are
         // dropped.
         shutdownExecutorService(payloadSerializationTaskExecutor);
         // the tasks already submitted still run; the threads end after them
         aggregationTasksExecutor.shutdown();
         if(aggregator != null) {
            aggregator.close();
         }
         // The upload service is closed last, after both executors have been told to stop.
         uploadService.close();
      } finally {
         log.trace("Exiting " + SIMPLE_CLASS_NAME + ".close()");
      }
   }

   private void shutdownExecutorService(ExecutorService executorService) {
      // Interrupts the running task and discards tasks that have not started.
      executorService.shutdownNow();
      try {
         // The result of the wait is ignored, so if the executor is still running after 2 seconds,
         // close continues anyway.
         executorService.awaitTermination(2, TimeUnit.SECONDS);
      } catch(InterruptedException e) {
         log.warn("There was an error while closing the PhClient - an executor service was not shutdown." +
               " The upload operations are not affected, but potential system resources may not be freed. " +
               "Swallowing - nothing we can do.", e);
      }
   }
   
   /**
    * The package-private constructor accepts this class, so a different way of opening files can
    * be passed in.
    */
   static class FileSystemOperationsWrapper {
      
      public InputStream createStream(File file) throws FileNotFoundException {
         // The caller owns the returned stream; here it is handed to the upload service.
         return new FileInputStream(file);
      }
   }
}
