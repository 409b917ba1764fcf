package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.client.upload.exception.UploadFailedException;
import com.vmware.ph.upload.service.UploadService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates data from {@link #add(CdfAble)} calls and uploads it triggered by size and time aspects.
 *
 */
@ThreadSafe
public class Aggregator implements AutoCloseable {

   private static final Logger log = LoggerFactory.getLogger(Aggregator.class);

   private final Buffer buffer;
   private final DataProcessor processor;
   private final UploadRunner uploadRunner;
   private final TimeBasedUploadScheduler uploadScheduler;
   private final UploadCriteria uploadCriteria;

   /**
    * Constructor.
    *
    * @param collectorId          the ID of the collector to which data is uploaded
    * @param instanceId           the instance ID of the collector instance to which data is uploaded
    * @param uploadPeriodMillis   the period between two consecutive time-triggered uploads (except retries)
    * @param buffer               the buffer
    * @param processor            the data processor
    * @param uploadService        the upload service
    * @param ceipConfigProvider   the ceip config provider
    */
   public Aggregator(
         String collectorId,
         String instanceId,
         long uploadPeriodMillis,
         Buffer buffer,
         DataProcessor processor,
         UploadService uploadService,
         CeipConfigProvider ceipConfigProvider) {
      this(uploadPeriodMillis,
           buffer,
           processor,
           new UploadRunner(collectorId, instanceId, buffer, uploadService, ceipConfigProvider),
           new ResultBasedUploadCriteria());
   }

   /**
    * Constructor.
    *
    * @param uploadPeriodMillis   the period between two consecutive time-triggered uploads (except retries)
    * @param buffer               the buffer
    * @param processor            the data processor
    * @param uploadRunner         the upload runner
    */
   @SuppressWarnings("SameParameterValue")
   Aggregator(
         long uploadPeriodMillis,
         Buffer buffer,
         DataProcessor processor,
         UploadRunner uploadRunner,
         ResultBasedUploadCriteria resultBasedUploadCriteria) {
      this(buffer,
           processor,
           uploadRunner,
           resultBasedUploadCriteria,
           new TimeBasedUploadScheduler(uploadPeriodMillis, uploadRunner, resultBasedUploadCriteria));
   }

   /**
    * Constructor.
    *
    * @param buffer               the buffer
    * @param processor            the data processor
    * @param uploadRunner         the upload runner
    */
   Aggregator(
         Buffer buffer,
         DataProcessor processor,
         UploadRunner uploadRunner,
         ResultBasedUploadCriteria resultBasedUploadCriteria,
         TimeBasedUploadScheduler uploadScheduler) {
      validateBuffer(buffer);
      validateDataProcessor(processor);

      this.buffer = buffer;
      this.processor = processor;
      this.uploadRunner = uploadRunner;
      SizeBasedUploadCriteria sizeBasedUploadCriteria = new SizeBasedUploadCriteria(buffer);
      this.uploadCriteria = new CompositeUploadCriteria(sizeBasedUploadCriteria, resultBasedUploadCriteria);
      this.uploadScheduler = uploadScheduler;
      this.uploadScheduler.schedule();
   }

   /**
    * Adds objects for aggregation. The aggregation may be size triggered, in which case this method serializes and
    * writes the object in the buffer and if there is enough data in the buffer does an upload. If there isn't enough
    * data, then the upload is not started.
    * <p>
    * Errors while writing to the buffer are logged rather than thrown, so that the flow of the application using
    * the PhClient is not interrupted.
    *
    * @param cdf the CdfAble object
    */
   public void add(CdfAble cdf) {
      byte[] b = processData(cdf);
      writeInBuffer(b);
      tryToUpload();
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void close() {
      this.uploadScheduler.close();
   }

   /**
    * Uses the data processor to serialize the cdf object.
    *
    * @param cdf the cdf object
    * @return the byte array of serialized data
    */
   private byte[] processData(CdfAble cdf) {
      log.trace("start processing CdfAble {}", cdf);
      byte[] result = this.processor.process(cdf);
      log.trace("end processing CdfAble", cdf);
      return result;
   }

   /**
    * Tries to upload data as per the specified criteria for an upload.
    */
   private void tryToUpload() {
      this.uploadRunner.tryToUpload(UploadOrigin.SIZE, this.uploadCriteria);
   }

   /**
    * Writes the data in the buffer.
    *
    * @param bytesToWrite the byte array of processed for upload data.
    */
   private void writeInBuffer(byte[] bytesToWrite) {
      try {
         this.buffer.writeData(bytesToWrite, 0, bytesToWrite.length);
         log.trace(bytesToWrite.length + "bytes written in the buffer.");
      } catch (IOException e) {
         log.error(
               "There was an error when writing to the buffer. The data is not written in the buffer and will not " +
               "be recovered. If there is a recovery approach it will be described in the" +
               "underlying IOException message. If this exception persists, please contact the PhoneHome team.", e);
      }
   }

   static void validateUploadPeriodMillis(long uploadPeriodMillis) {
      if (uploadPeriodMillis <= 0) {
         throw new IllegalArgumentException("The uploadPeriodMillis is the period between two regular size-based " +
               "uploads. Thus it must be positive, but it is = " + uploadPeriodMillis +
               " Provide a positive value.");
      }
   }

   static void validateIdNotBlank(String idName, String idValue) {
      if (StringUtils.isBlank(idValue)) {
         throw new IllegalArgumentException("The " + idName + " must not be blank, but it is = " + idValue +
               ". As a result uploads cannot be executed. Provide not blank value");
      }
   }

   static void validateBuffer(Buffer buffer) {
      validateNotNull(buffer,
                      "The buffer is responsible for the buffering of the data. Thus it must not be null, but it is " +
                      "and aggregation will not work. Provide a non-null value.");
   }

   static void validateDataProcessor(DataProcessor processor) {
      validateNotNull(processor,
                      "DataProcessor is responsible for the serialization of the aggregated data. Thus is must not " +
                      "be null, but it is and the aggregation will nto work. Provide a non-null value.");
   }

   static void validateUploadService(UploadService uploadService) {
      validateNotNull(uploadService,
                      "The uploadService is responsible for uploading the aggregated data. Thus it must not be null, " +
                      "but it is and uploads will not work. Provide a non-null value.");
   }

   static void validateCeipConfigProvider(CeipConfigProvider ceipConfigProvider) {
      validateNotNull(ceipConfigProvider,
                      "CeipConfigProvider is responsible for validating whether upload is allowed. Thus it must not " +
                      "be null, but it is and uploads will not work. Provide a non-null value.");
   }

   static void validateNotNull(Object object, String message) {
      if (object == null) {
         throw new IllegalArgumentException(message);
      }
   }

   /**
    * Uploads data from the buffer if the given criteria is met, allowing only one upload to run at a time.
    */
   @ThreadSafe
   static class UploadRunner {

      private final String collectorId;
      private final String instanceId;
      private final Buffer buffer;
      private final UploadService uploadService;
      private final CeipConfigProvider ceipConfigProvider;
      private final AtomicBoolean uploading;
      private volatile long lastUploadMillis;

      /**
       * Constructor.
       * <p>
       * Sets initial value for {@link #lastUploadMillis} equal to current time.
       *
       * @param collectorId        the ID of the collector to which data is uploaded
       * @param instanceId         the instance ID of the collector instance to which data is uploaded
       * @param buffer             the buffer
       * @param uploadService      the upload service
       * @param ceipConfigProvider the ceip config provider
       */
      public UploadRunner(
            String collectorId,
            String instanceId,
            Buffer buffer,
            UploadService uploadService,
            CeipConfigProvider ceipConfigProvider) {
         validateIdNotBlank("collectorId", collectorId);
         validateBuffer(buffer);
         validateUploadService(uploadService);
         validateCeipConfigProvider(ceipConfigProvider);

         this.collectorId = collectorId;
         this.instanceId = instanceId;
         this.buffer = buffer;
         this.uploadService = uploadService;
         this.ceipConfigProvider = ceipConfigProvider;
         this.uploading = new AtomicBoolean(false);
         this.lastUploadMillis = System.currentTimeMillis();
      }

      /**
       * Getter for the {@link #lastUploadMillis}.
       *
       * @return the {@link #lastUploadMillis}
       */
      public long getLastUploadMillis() {
         return this.lastUploadMillis;
      }

      /**
       * Tries to upload if the provided {@code uploadCriteria} is met.
       *
       * @param origin         the origin of the upload try
       * @param uploadCriteria the criteria to be met before uploading
       */
      public void tryToUpload(UploadOrigin origin, UploadCriteria uploadCriteria) {
         if (uploadCriteria.isMet()) {
            log.debug("{} criteria is met. If not already running, upload will be executed.", origin);
            boolean isUploaderLockAnsweredFalse = this.uploading.compareAndSet(false, true);
            if (isUploaderLockAnsweredFalse) {
               try {
                  if (uploadCriteria.isMet()) {
                     doUpload(origin, uploadCriteria);
                  } else {
                     /*
                      * Another thread won the race between TIME and SIZE and has already uploaded the data,
                      * so the criteria is no longer met. This avoids uploading empty data.
                      */
                     log.debug("The Criteria, based on which the upload attempt will be executed or not, is no longer met. " +
                               "This can happen if TIME and SIZE upload attempts were racing for the upload and this " +
                               "thread didn't win the race condition. This is expected behavior and no further action " +
                               "is required - the upload was started by another thread.");
                  }
               } finally {
                  this.uploading.set(false);
               }
            } else {
               log.debug("Upload is already running.");
            }
         }
      }

      private String getCeipDisabledMessage() {
         return "Buffered data will not be uploaded - " +
               "Customer Experience Improvement Program (CEIP) is not enabled. As a result the data will not be " +
               "uploaded. " +
               "The isCeipEnabled call was executed against " + CeipConfigProvider.class.getSimpleName() + "=" +
               this.ceipConfigProvider + " " +
               "You can enable data upload by agreeing to CEIP consent (or by configuring another " +
               CeipConfigProvider.class.getSimpleName() + ".";
      }

      @SuppressWarnings("PMD.GuardLogStatement")
      private void doUpload(UploadOrigin origin, UploadCriteria criteria) {
         if (!this.ceipConfigProvider.isCeipEnabled()) {
            String msg = getCeipDisabledMessage();
            log.debug(msg);
            System.out.println(msg);
            return;
         }

         log.debug("Upload initiated for origin = " + origin);
         try {
            Buffer.BufferedData data = this.buffer.getBufferedData();
            if (data != null) {
               log.debug("Starting upload of buffered data.");
               Future<?> upload = this.uploadService.upload(this.collectorId,
                                                            this.instanceId,
                                                            UUID.randomUUID().toString().replace("-", ""),
                                                            data.getInputStream(),
                                                            data.getLength());
               log.debug("Upload started. Waiting for upload to finish.");
               upload.get();
               log.debug("The upload of buffered data is finished.");
               this.buffer.releaseData(true);
               criteria.signalSuccess();
               this.lastUploadMillis = System.currentTimeMillis();
            } else {
               log.debug("Not data aggregated in the buffer.");
            }
         } catch (RuntimeException e) {
            criteria.signalFailure();
            handleRuntimeException(e);
         } catch (InterruptedException e) {
            criteria.signalFailure();
            handleInterruptedException(e);
         } catch (ExecutionException e) {
            criteria.signalFailure();
            handleExecutionException(e);
         }
      }

      private void handleRuntimeException(RuntimeException e) {
         log.error("There was an error during the upload and the aggregated data is not uploaded." +
                   "There will be other attemts to upload the same data." +
                   "If however this data is not uploaded for such a period that a lot of new data is aggregated, " +
                   "then the old data will be discarded." +
                   "If this error persists, it may mean that the PhoneHome upload server is not working," +
                   "or that there is no outbound connectivity to the PhoneHome upload server." +
                   "Please contact the PhoneHome team for assistance.", e);
         this.buffer.releaseData(false);
      }

      private void handleInterruptedException(InterruptedException e) {
         log.error("The upload thread was interrupted while uploading aggregated data." +
                   "As a result the data is not uploaded." +
                   "This usually happens when the PhClient is closed, or the upload thread was manually stopped." +
                   "In such case, this exception is expected and no recovery is required." +
                   "If this is not the case, please contact the PhoneHome team.", e);
         Thread.currentThread().interrupt();
         this.buffer.releaseData(false);
      }

      private void handleExecutionException(ExecutionException e) {
         final Throwable cause = e.getCause();
         if (cause instanceof UploadFailedException) {
            log.error("There was an error during the upload and the aggregated data is not uploaded." +
                      "There will be other attemts to upload the same data." +
                      "If however this data is not uploaded for such a period that a lot of new data is aggregated, " +
                      "then the old data will be discarded." +
                      "This may mean that the PhoneHome upload server is not working, " +
                      "that there is no outbound connectivity to the PhoneHome upload server, " +
                      "or that there is a bug in the upload functionality." +
                      "Please contact the PhoneHome team for assistance.", cause);
         } else {
            log.error("There was a bug during the upload and the aggregated data is not uploaded." +
                      "There will be other attemts to upload the same data." +
                      "If however this data is not uploaded for such a period that a lot of new data is aggregated, " +
                      "then the old data will be discarded." +
                      " Please contact the PhoneHome team for assistance.", cause);
         }
         this.buffer.releaseData(false);
      }


   }

   /**
    * Upload origin enumeration - size based upload is triggered by add() calls, while time based is by a scheduled
    * timer.
    */
   enum UploadOrigin {
      /**
       * Indicates a time based upload origin.
       */
      TIME,

      /**
       * Indicates a size based upload origin.
       */
      SIZE;
   }

   /**
    * Upload criteria - a predicate indicating whether it is OK to upload.
    */
   interface UploadCriteria {

      /**
       * Predicate indicating whether it is OK to upload.
       *
       * @return whether it is OK to upload
       */
      boolean isMet();

      /**
       * Signals successful completion of an upload so that the criteria does the corresponding bookkeeping
       * and upload results are taken into account for the {@link UploadCriteria#isMet()}
       * the next time it is invoked.
       */
      void signalSuccess();

      /**
       * Signals failed completion of an upload so that the criteria does the corresponding bookkeeping
       * and upload results are taken into account for the {@link UploadCriteria#isMet()} the next time
       * it is invoked.
       */
      void signalFailure();
   }

   /**
    * Composite upload criteria - a predicate indicating whether it is OK to upload based on the provided set of
    * distinct {@link UploadCriteria} instances.
    */
   static class CompositeUploadCriteria implements UploadCriteria {

      private final List<UploadCriteria> _innerUploadCriteria;

      /**
       * Constructor
       *
       * @param innerUploadCriteria the distinct {@link UploadCriteria} instances
       */
      public CompositeUploadCriteria(UploadCriteria... innerUploadCriteria) {
         this._innerUploadCriteria = Collections.unmodifiableList(Arrays.asList(innerUploadCriteria));
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isMet() {
         for (UploadCriteria innerCriteria : this._innerUploadCriteria) {
            if (!innerCriteria.isMet()) {
               return false;
            }
         }

         return true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void signalSuccess() {
         for (UploadCriteria innerCriteria : this._innerUploadCriteria) {
            innerCriteria.signalSuccess();
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void signalFailure() {
         for (UploadCriteria innerCriteria : this._innerUploadCriteria) {
            innerCriteria.signalFailure();
         }
      }
   }

   /**
    * Size based upload criteria - it is ok to upload if and only if the {@link Buffer#isReadyToConsume()}.
    */
   static class SizeBasedUploadCriteria implements UploadCriteria {

      private final Buffer buffer;

      /**
       * Constructor.
       *
       * @param buffer the buffer
       */
      public SizeBasedUploadCriteria(Buffer buffer) {
         validateBuffer(buffer);
         this.buffer = buffer;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isMet() {
         return this.buffer.isReadyToConsume();
      }

      /**
       * {@inheritDoc}
       */
      // nothing to do in here for SizeBasedUploadCriteria
      @Override
      public void signalSuccess() {
         // no-op
      }

      /**
       * {@inheritDoc}
       */
      // nothing to do in here for SizeBasedUploadCriteria
      @Override
      public void signalFailure() {
         // no-op
      }
   }

   /**
    * Time based upload criteria - it is ok to upload if and only if the {@link
    * UploadRunner#getLastUploadMillis()} plus {@link #uploadPeriodMillis} is below the current system time.
    */
   static class TimeBasedUploadCriteria implements UploadCriteria {

      private final long uploadPeriodMillis;
      private final UploadRunner uploadRunner;

      /**
       * Constructor.
       *
       * @param uploadPeriodMillis the minimum period for which we should be uploading at least one
       * @param uploadRunner       the upload runner
       */
      public TimeBasedUploadCriteria(long uploadPeriodMillis, UploadRunner uploadRunner) {
         validateUploadPeriodMillis(uploadPeriodMillis);
         this.uploadPeriodMillis = uploadPeriodMillis;
         this.uploadRunner = uploadRunner;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isMet() {
         long now = System.currentTimeMillis();
         return now > this.uploadRunner.getLastUploadMillis() + this.uploadPeriodMillis;
      }

      /**
       * {@inheritDoc}
       */
      // nothing to do in here for TimeBasedUploadCriteria
      @Override
      public void signalSuccess() {
         // no-op
      }

      /**
       * {@inheritDoc}
       */
      // nothing to do in here for TimeBasedUploadCriteria
      @Override
      public void signalFailure() {
         // no-op
      }
   }

   /**
    * Result based upload criteria - it is ok to upload if and only if less than {@link #maxFailuresThreshold}
    * failures have registered since the last successful upload or adequate time has passed since the last failure.
    * <p/>
    * The amount of time that needs to pass since the last failure is increased for each subsequent failure
    * until there is success again.
    */
   static class ResultBasedUploadCriteria implements UploadCriteria {

      private static final Logger log = LoggerFactory.getLogger(ResultBasedUploadCriteria.class);

      private static final int DEFAULT_MAX_FAILURES_THRESHOLD = 1;
      private static final long DEFAULT_COOLDOWN_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(5);
      private static final double DEFAULT_COOLDOWN_GROWTH_RATE = 1d;

      private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
      private final Lock read = this.readWriteLock.readLock();
      private final Lock write = this.readWriteLock.writeLock();

      private final int maxFailuresThreshold;

      private int currentFailuresCount;

      private long cooldownEndTimestampMillis;
      private int cooldownCount;

      //
      // the n-th consecutive cooldown lasts (long) (n * cooldownGrowthRate) * cooldownIntervalMillis
      //
      private final long cooldownIntervalMillis;
      private final double cooldownGrowthRate;

      /**
       * Constructor.
       */
      public ResultBasedUploadCriteria() {
         this(DEFAULT_MAX_FAILURES_THRESHOLD,
              DEFAULT_COOLDOWN_PERIOD_MILLIS,
              DEFAULT_COOLDOWN_GROWTH_RATE);
      }

      /**
       * Constructor.
       *
       * @param maxFailuresThreshold  max number of acceptable consecutive failures
       * @param cooldownIntervalMillis the base cooldown interval after which further retries are allowed
       * @param cooldownGrowthRate     the growth rate of the cooldown per consecutive cooldown
       */
      public ResultBasedUploadCriteria(
            int maxFailuresThreshold,
            long cooldownIntervalMillis,
            double cooldownGrowthRate) {
         this.currentFailuresCount = 0;

         this.cooldownEndTimestampMillis = System.currentTimeMillis();
         this.cooldownCount = 0;

         this.maxFailuresThreshold = maxFailuresThreshold;
         this.cooldownIntervalMillis = cooldownIntervalMillis;
         this.cooldownGrowthRate = cooldownGrowthRate;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isMet() {
         // the read lock suffices, the state is only changed under the write lock
         this.read.lock();
         try {
            if (this.currentFailuresCount < this.maxFailuresThreshold) {
               if (log.isTraceEnabled()) {
                  log.trace("Result criteria is met. If not already running, upload will be executed.");
               }
               return true;
            } else {
               boolean isMet = System.currentTimeMillis() >= this.cooldownEndTimestampMillis;
               if (isMet) {
                  log.info("Enough time has passed since the last failure. If not already running, upload will be executed.");
               } else {
                  log.info("Not enough time has passed since the last upload failure. Will not proceed with upload so that the remote endpoint has time to recover.");
               }
               return isMet;
            }
         } finally {
            this.read.unlock();
         }
      }

      /**
       * {@inheritDoc} Acquires exclusive {@link #write} {@link Lock}.
       */
      @Override
      public void signalSuccess() {
         // the cooldown end is left as is, it is only consulted once the threshold is reached again
         this.write.lock();
         try {
            this.currentFailuresCount = 0;
            this.cooldownCount = 0;
         } finally {
            this.write.unlock();
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void signalFailure() {
         // once the threshold is reached, every further failure starts a longer cooldown
         this.write.lock();
         try {
            int failuresCount = ++this.currentFailuresCount;
            if (failuresCount >= this.maxFailuresThreshold) {
               int currentCooldownCount = ++this.cooldownCount;
               long cooldownTimeout = getNextCooldownDuration(currentCooldownCount);
               this.cooldownEndTimestampMillis = System.currentTimeMillis() + cooldownTimeout;
            }
         } finally {
            this.write.unlock();
         }
      }

      long getNextCooldownDuration(final int currentCooldownCount) {
         final long growthCoefficient = (long) (currentCooldownCount * this.cooldownGrowthRate);
         return growthCoefficient * this.cooldownIntervalMillis;
      }

   }

   /**
    * Upload scheduler that runs the time-based upload task at a fixed rate.
    */
   static class TimeBasedUploadScheduler implements AutoCloseable {

      private final long delay;
      private final long wakeUpPeriodMillis;
      private final Timer timer;
      private final TimerTask timerTask;

      /**
       * Constructor.
       * <p>
       * Uses an initial delay of 5 seconds and a wakeUpPeriodMillis equal to 1/5 of the uploadPeriodMillis.
       *
       * @param uploadPeriodMillis      the period between two consecutive time-triggered uploads (except retries)
       * @param uploadRunner            the upload runner
       * @param resultBasedUploadCriteria the upload criteria based on the series of past upload successes / failures
       */
      public TimeBasedUploadScheduler(
            long uploadPeriodMillis,
            UploadRunner uploadRunner,
            ResultBasedUploadCriteria resultBasedUploadCriteria) {
         this(uploadPeriodMillis, uploadRunner, resultBasedUploadCriteria, 5_000L, uploadPeriodMillis / 5);
      }

      /**
       * Constructor.
       *
       * @param uploadPeriodMillis      the period between two consecutive time-triggered uploads (except retries)
       * @param uploadRunner            the upload runner
       * @param resultBasedUploadCriteria the upload criteria based on the series of past upload successes / failures
       */
      TimeBasedUploadScheduler(
            long uploadPeriodMillis,
            UploadRunner uploadRunner,
            ResultBasedUploadCriteria resultBasedUploadCriteria,
            long delay,
            long wakeUpPeriodMillis) {
         validateUploadPeriodMillis(uploadPeriodMillis);

         this.timer = new Timer("aggregation-timer", true);
         this.timerTask = new TimeBasedUploadTimerTask(uploadPeriodMillis, uploadRunner, resultBasedUploadCriteria);

         this.delay = delay;
         this.wakeUpPeriodMillis = wakeUpPeriodMillis;
      }

      /**
       * Schedules the underlying {@link TimerTask}.
       */
      public void schedule() {
         this.timer.scheduleAtFixedRate(this.timerTask, this.delay, this.wakeUpPeriodMillis);
         log.debug("scheduled a TimeBasedUploadTimerTask with delay={} and wakeUpPeriodMillis={}",
                   this.delay,
                   this.wakeUpPeriodMillis);
      }

      /**
       * Releases the underlying timer.
       */
      @Override
      public void close() {
         this.timer.cancel();
      }
   }

   /**
    * Function as timer, which wakes up on regular intervals and uploads if the {@link #uploadCriteria} is met.
    */
   static class TimeBasedUploadTimerTask extends TimerTask {

      private static final Logger log = LoggerFactory.getLogger(TimeBasedUploadTimerTask.class);

      private final UploadRunner uploadRunner;
      private final UploadCriteria uploadCriteria;

      /**
       * Constructor.
       *
       * @param uploadPeriodMillis      the period between two consecutive time-triggered uploads (except retries)
       * @param uploadRunner            the upload runner
       * @param resultBasedUploadCriteria the upload criteria based on the series of past upload successes / failures
       */
      public TimeBasedUploadTimerTask(
            long uploadPeriodMillis,
            UploadRunner uploadRunner,
            ResultBasedUploadCriteria resultBasedUploadCriteria) {
         validateUploadPeriodMillis(uploadPeriodMillis);

         this.uploadRunner = uploadRunner;
         UploadCriteria timeBasedUploadCriteria = new TimeBasedUploadCriteria(uploadPeriodMillis, uploadRunner);
         UploadCriteria compositeUploadCriteria = new CompositeUploadCriteria(timeBasedUploadCriteria,
                                                                              resultBasedUploadCriteria);
         this.uploadCriteria = compositeUploadCriteria;
      }

      @Override
      public void run() {
         log.trace("Time-based upload task awakes and tries to upload.");
         this.uploadRunner.tryToUpload(UploadOrigin.TIME, this.uploadCriteria);
         log.trace("Time-based upload task finished upload attemt.");
      }
   }
}
