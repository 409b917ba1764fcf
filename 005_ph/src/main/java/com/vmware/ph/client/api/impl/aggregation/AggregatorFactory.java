/*
 * Creates and caches one Aggregator per collectorId for the whole Java process, each backed by a
 * rotating file buffer in its own folder and by a DataProcessorImpl that writes every record to
 * the audit persister before serializing it. getAggregator first validates the arguments: for a
 * collectorId that is already cached, every setting must equal the stored AggregatorData, and for
 * a new collectorId the folder must not belong to another collectorId. Only after validation
 * passes is a new aggregator built and stored. The static cache is shared state, read and written
 * only on paths that start in the synchronized getAggregator of the single instance. Each buffer
 * file gets its header from HeaderProviderImpl, which serializes an envelope naming the collector
 * and instance.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.utils.StringUtil;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a factory for Aggregator.
 *
 * This factory caches created aggregators, so that:
 * 1) Only one aggregator is created for a given collectorId in a java process.
 *    Later requests for the same collectorId get the cached one.
 * 2) A bufferFolder is not shared by aggregators of different collectorIds in a java process.
 *    A {@link PhClientException} is thrown in such a case
 * 3) wrong usages of the PhClient (e.g. creating two clients with the same collectorId, but different instanceId,
 *    so that aggregated data from different instances is merged) are detected. We want to prevent any data corruption.
 *
 * This class is a singleton - only one INSTANCE exists.
 */
public class AggregatorFactory {

   /**
    * Created eagerly when the class loads; the private constructor means no other instance can
    * exist, so the monitor that getAggregator synchronizes on is always this object.
    */
   private static AggregatorFactory theInstance = new AggregatorFactory();
   /**
    * Keyed by collectorId, and no entry is ever removed in this class. HashMap is not thread-safe
    * by itself; it is only touched from getAggregator and the private helpers it calls, so that
    * method's lock serializes all access.
    */
   private static Map<String, AggregatorData> aggregatorsCache = new HashMap<>();

   /**
    * One provider is shared by every aggregator's header callback; it takes the collector and
    * instance as an argument on each call and keeps no per-collector state.
    */
   private final HeaderProviderImpl headerProvider;
   private final BufferFactory bufferFactory;

   /**
    * Returns the singleton instance of this factory.
    */
   public static AggregatorFactory getInstance() {
      return theInstance;
   }

   /**
    * Private, so getInstance is the only way to reach the factory.
    */
   private AggregatorFactory() {
      headerProvider = new HeaderProviderImpl();
      bufferFactory = new BufferFactory();
   }

   /**
    * Retrieves an aggregator for the given parameters.
    *
    * If the aggregator is already created - it returns the previously created one. If it is not created yet - it creates
    * a new one. If the aggregator has already been created for the same collectorId, but different properties (e.g. different
    * instanceId, bufferFolder, bufferSize), a {@link PhClientException} is thrown to prevent any unsupported or invalid usage.
    */
   public synchronized Aggregator getAggregator(String collectorId, String instanceId, long uploadPeriodMillis,
                                                long bufferSizeInBytes, String bufferFolder,
                                                PayloadAuditPersister payloadAuditPersister,
                                                UploadService uService, CeipConfigProvider ceipConfigProvider) {
      // Runs before the cache lookup, so a request whose settings differ from a cached aggregator
      // throws here and never returns the cached one.
      validateParameters(collectorId, instanceId, uploadPeriodMillis, bufferSizeInBytes, bufferFolder);

      // Only a first request for a collectorId builds anything; later matching requests skip
      // straight to the lookup.
      if (!aggregatorsCache.containsKey(collectorId)) {
         updateAggregatorCache(collectorId,
                               instanceId,
                               uploadPeriodMillis,
                               bufferSizeInBytes,
                               bufferFolder,
                               payloadAuditPersister,
                               uService,
                               ceipConfigProvider);
      }
      // Cannot be null at this point: either the key was already present, or updateAggregatorCache
      // has just stored it.
      AggregatorData cached = aggregatorsCache.get(collectorId);

      return cached.aggregator;
   }

   /**
    * Builds the buffer, then the aggregator, and stores the entry last, so if creating the buffer
    * or the aggregator throws, the cache is unchanged and a later call can try again with the same
    * collectorId.
    */
   private void updateAggregatorCache(final String collectorId,
                                      final String instanceId,
                                      long uploadPeriodMillis,
                                      long bufferSizeInBytes,
                                      String bufferFolder,
                                      PayloadAuditPersister payloadAuditPersister,
                                      UploadService uService,
                                      CeipConfigProvider ceipConfigProvider) {

      // The anonymous provider captures collectorId and instanceId, so each buffer's header always
      // names the collector it was created for, even though the header is computed later, whenever
      // the buffer calls getHeader.
      RotatingFileBuffer.HeaderProvider bufferHeaderProvider =
         new RotatingFileBuffer.HeaderProvider() {
            @Override
            public byte[] getHeader() {
               // A fresh envelope is serialized on every call rather than once, so each file the
               // rotating buffer opens gets its own byte array.
               return headerProvider.getHeader(new PayloadEnvelope(new Collector(collectorId, instanceId)));
            }
         };
      // The full bufferSizeInBytes is passed in; BufferFactory splits it across the rotating
      // files.
      Buffer buffer = bufferFactory.getFileBuffer(bufferFolder, bufferHeaderProvider, bufferSizeInBytes);

      // Each aggregator gets its own DataProcessorImpl, which wraps the audit persister passed in
      // by the first caller for this collectorId. A later call reuses the cached aggregator even
      // if it passes a different persister, upload service or config provider.
      Aggregator aggregator =
         new Aggregator(collectorId,
                        instanceId,
                        uploadPeriodMillis,
                        buffer,
                        new DataProcessorImpl(payloadAuditPersister),
                        uService,
                        ceipConfigProvider);

      // Stores the validated parameters beside the aggregator so later requests can be checked
      // against them.
      aggregatorsCache.put(collectorId, new AggregatorData(collectorId,
                                                            instanceId, uploadPeriodMillis, bufferSizeInBytes, bufferFolder, aggregator));
   }

   /**
    * Checks run in a fixed order: blank strings, then non-positive numbers, then comparison with
    * the cache. instanceId is not checked for blankness, so null or empty values are accepted and
    * compared as they are.
    */
   private void validateParameters(String collectorId, String instanceId, long uploadPeriodMillis,
                                   long bufferSizeInBytes, String bufferFolder) {
      StringUtil.throwOnBlankString(collectorId,
                                    "The PhoneHome buffering feature requires a non-blank collectorId value,"
                                       + " but the provided value is blank."
                                       + " As a result the PhoneHome client initialization fails."
                                       + " Please provide a non-blank value.");

      StringUtil.throwOnBlankString(bufferFolder,
                                    "The PhoneHome buffering feature requires a non-blank bufferFolder value,"
                                       + " but the provided value is blank."
                                       + " As a result the PhoneHome client initialization fails."
                                       + " Please provide a non-blank value.");

      // Zero is rejected along with negative values.
      if (uploadPeriodMillis <= 0) {
         throw new IllegalArgumentException("The PhoneHome buffering feature requires a positive uploadPeriodMillis value,"
                                               + " but the provided value is " + uploadPeriodMillis
                                               + " As a result the PhoneHome client initialization fails."
                                               + " Please provide a positive value.");
      }

      // Zero is rejected here as well; a positive size still smaller than the number of rotating
      // files would give each file zero bytes in BufferFactory.
      if (bufferSizeInBytes <= 0) {
         throw new IllegalArgumentException("The PhoneHome buffering feature requires a positive bufferSizeInBytes value,"
                                               + " but the provided value is " + bufferSizeInBytes
                                               + " As a result the PhoneHome client initialization fails."
                                               + " Please provide a positive value.");
      }

      // A known collectorId has to match exactly. The folder-sharing check is not repeated for it,
      // because its folder was already checked when it was first registered.
      if (aggregatorsCache.containsKey(collectorId)) {
         verifyTheSameAggregatorInstance(collectorId, instanceId, uploadPeriodMillis,
                                         bufferSizeInBytes, bufferFolder, aggregatorsCache.get(collectorId));
      } else {
         // Runs only for a new collectorId, so an existing collector reusing its own folder never
         // trips this check.
         verifyBufferFolderNotUsedByOtherCollector(bufferFolder, collectorId);
      }
   }

   /**
    * The first mismatch throws, checking in this order: instanceId, upload period, buffer size,
    * then folder.
    */
   private void verifyTheSameAggregatorInstance(String collectorId, String instanceId, long uploadPeriodMillis,
                                                long bufferSizeInBytes, String bufferFolder,
                                                AggregatorData cachedAggregatorParams) {
      verifyEqualInstanceIds(instanceId, cachedAggregatorParams.instanceId, collectorId);
      verifyEqualUploadPeriodMillis(uploadPeriodMillis, cachedAggregatorParams.uploadPeriodMillis, collectorId);
      verifyEqualBufferSizeInBytes(bufferSizeInBytes, cachedAggregatorParams.bufferSizeInBytes, collectorId);
      verifyEqualBufferFolders(bufferFolder, cachedAggregatorParams.bufferFolder, collectorId);
   }

   /**
    * Null is handled case by case: both null passes; new null with cached "a" fails on the first
    * clause, whose short-circuit keeps equals from being called on null; new "a" with cached null
    * fails because equals returns false.
    */
   private void verifyEqualInstanceIds(String instanceId, String cachedInstanceId, String collectorId) {
      if ((instanceId == null) && (cachedInstanceId == null)) {
         return;
      }

      if 
      (
          (instanceId == null && cachedInstanceId != null) 
       || (!instanceId.equals(cachedInstanceId))
      )
      {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single"
                                        + " instanceId value for concrete collectorId."
                                        + " You are trying to create a client with"
                                        + " collectorId=" + collectorId
                                        + " and instanceId=" + instanceId
                                        + " but you have already created a client with"
                                        + " collectorId=" + collectorId
                                        + " and instanceId=" + cachedInstanceId
                                        + ". As a result, the current PhoneHome client creation attempt fails."
                                        + " Please provide the same instanceId as the one already used.");
      }
   }

   private void verifyEqualUploadPeriodMillis(long uploadPeriodMillis, long cachedUploadPeriodMillis, String collectorId) {
      // Exact comparison of the values; for example 60000 against a cached 60001 throws.
      if (uploadPeriodMillis != cachedUploadPeriodMillis) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single"
                                        + " uploadPeriodMillis value for concrete collectorId."
                                        + " You are trying to create a client with"
                                        + " collectorId=" + collectorId
                                        + " and uploadPeriodMillis=" + uploadPeriodMillis
                                        + " but you have already created a client with"
                                        + " collectorId=" + collectorId
                                        + " and uploadPeriodMillis=" + cachedUploadPeriodMillis
                                        + ". As a result, the current PhoneHome client creation attempt fails."
                                        + " Please provide the same uploadPeriodMillis as the one already used.");
      }
   }

   private void verifyEqualBufferSizeInBytes(long bufferSizeInBytes, long cachedBufferSizeInBytes, String collectorId) {
      // Exact comparison of the values, so even a one-byte difference throws.
      if (bufferSizeInBytes != cachedBufferSizeInBytes) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single"
                                        + " bufferSizeInBytes value for concrete collectorId."
                                        + " You are trying to create a client with"
                                        + " collectorId=" + collectorId
                                        + " and bufferSizeInBytes=" + bufferSizeInBytes
                                        + " but you have already created a client with"
                                        + " collectorId=" + collectorId
                                        + " and bufferSizeInBytes=" + cachedBufferSizeInBytes
                                        + ". As a result, the current PhoneHome client creation attempt fails."
                                        + " Please provide the same bufferSizeInBytes as the one already used.");
      }
   }

   private void verifyEqualBufferFolders(String bufferFolder, String cachedBufferFolder, String collectorId) {
      // bufferFolder was already checked for blankness, so calling equals on it here is on a real
      // string. The comparison is textual, so "/tmp/buf" and "/tmp/buf/" count as different
      // folders and would throw.
      if (!bufferFolder.equals(cachedBufferFolder)) {
         throw new PhClientException("The PhoneHome buffering feature is supposed to work with a single"
                                        + " bufferFolder value for concrete collectorId."
                                        + " You are trying to create a client with"
                                        + " collectorId=" + collectorId
                                        + " and bufferFolder=" + bufferFolder
                                        + " but you have already created a client with"
                                        + " collectorId=" + collectorId
                                        + " and bufferFolder=" + cachedBufferFolder
                                        + ". As a result, the current PhoneHome client creation attempt fails."
                                        + " Please provide the same bufferFolder as the one already used.");
      }
   }

   /**
    * Scans every cached entry. Paths are compared as strings, so two spellings of the same
    * directory are not detected as one folder.
    */
   private void verifyBufferFolderNotUsedByOtherCollector(String bufferFolder, String collectorId) {

      for (AggregatorData params : aggregatorsCache.values()) {
         // Skips entries for the same collectorId; when called from validateParameters no such
         // entry exists, since this check only runs for collectorIds not yet cached.
         if (!collectorId.equals(params.collectorId)) {
            if (bufferFolder.equals(params.bufferFolder)) {

               throw new PhClientException("The PhoneHome buffering feature is supposed to work with"
                                              + " different bufferFolder values for different collectorIds."
                                              + " You are trying to create a client with"
                                              + " collectorId=" + collectorId
                                              + " and bufferFolder=" + bufferFolder
                                              + " but in the current Java process a client is already created with"
                                              + " collectorId=" + params.collectorId
                                              + " and bufferFolder=" + params.bufferFolder + "."
                                              + " As a result, the current PhoneHome client creation attempt fails."
                                              + " This is done, so that data from different collectors is not merged"
                                              + " in the same buffering folder, which would result in invalid data for both collectors."
                                              + " Please provide different bufferFolder"
                                              + " from the one already used for collectorId=" + params.collectorId);
            }
         }
      }
   }
      
   /**
    * A record of the settings an aggregator was built with, compared field by field against later
    * requests for the same collectorId.
    */
   static class AggregatorData {

      String collectorId;
      String instanceId;
      long uploadPeriodMillis;
      long bufferSizeInBytes;
      String bufferFolder;
      Aggregator aggregator;

      public AggregatorData(String collectorId,
                            String instanceId,
                            long uploadPeriodMillis,
                            long bufferSizeInBytes,
                            String bufferFolder,
                            Aggregator aggregator) {
         super();
         this.collectorId = collectorId;
         this.instanceId = instanceId;
         this.uploadPeriodMillis = uploadPeriodMillis;
         this.bufferSizeInBytes = bufferSizeInBytes;
         this.bufferFolder = bufferFolder;
         this.aggregator = aggregator;
      }
   }

   // =========================================================================
   // This is a separate class that provides the RotatingFileBuffer with the appropriate header for each file.
   // =========================================================================
   static class HeaderProviderImpl {

      /**
       * Held in a field rather than calling the static factory directly, which keeps the
       * serializer creation in one small replaceable class.
       */
      private final NamespaceSerializerInstantiator namespaceSerializerInstantiator;

      public HeaderProviderImpl() {

         this.namespaceSerializerInstantiator = new NamespaceSerializerInstantiator();
      }

      /**
       * Serializes the envelope into memory using the serializer that writes namespaces, and
       * returns the bytes to be placed at the start of a buffer file.
       */
      public byte[] getHeader(PayloadEnvelope envelope) {

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         try {
            CdfSequenceSerializer namespacesSerializer = namespaceSerializerInstantiator.create(baos);
            namespacesSerializer.write(envelope);
            // Closing before toByteArray makes sure anything the serializer still holds is written
            // into baos; reading the bytes first could return an incomplete header.
            namespacesSerializer.close(); // IOException should not occur.
            return baos.toByteArray();
         } catch (IOException e) {
            // This should not happen - it is a Bug to have it.
            throw new Bug("There was a bug during initialization of the buffering feature."
                             + " As a result PhClient cannot be created."
                             + " Please contact PhoneHome team.");
         }
      }
   }

   /**
    * Splits the total size evenly across the rotating files using integer division, so any
    * remainder is dropped. For instance, 1000 bytes split over three files would give 333 bytes
    * each, or 999 in total.
    */
   static class BufferFactory {
      public Buffer getFileBuffer(String aggregationFolder,
                                  RotatingFileBuffer.HeaderProvider headerProvider,
                                  long bufferSizeInBytes) {
         // the buffer is split into DEFAULT_NUMBER_OF_CACHE_FILES rotating files
         return new RotatingFileBuffer(new File(aggregationFolder), headerProvider,
                                       bufferSizeInBytes / RotatingFileBuffer.DEFAULT_NUMBER_OF_CACHE_FILES,
                                       RotatingFileBuffer.DEFAULT_NUMBER_OF_CACHE_FILES);
      }
   }

   /**
    * Uses the factory method that includes namespaces, whereas DataProcessorImpl uses the
    * NoNamespaces variant for each record. The header therefore carries the namespace declarations
    * once per file, and the records appended after it do not repeat them.
    */
   static class NamespaceSerializerInstantiator {

      public CdfSequenceSerializer create(ByteArrayOutputStream baos) throws IOException {

         return CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(baos);
      }
   }
}
