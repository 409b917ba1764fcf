/*
 * Builds the two collector collaborators from a Properties object: a manifest content source and a
 * payload uploader. Each prefers a file-system implementation when its location property is set
 * and its skip flag is not true. Otherwise it falls back to a PH client-backed implementation for
 * the configured target environment. Each fallback builds its own PhClientFactory and wraps the
 * caller's audit persister provider through the adapter method. A helper also maps a
 * CollectionPeriod onto a CollectionSchedule; the class holds no state.
 */
package com.vmware.ph.phservice.collector.internal.core.impl;

import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.phservice.CollectionPeriod;
import com.vmware.ph.phservice.PayloadAuditPersisterProvider;
import com.vmware.ph.phservice.collector.scheduler.CollectionSchedule;
import com.vmware.ph.phservice.common.cdf.FileSystemPayloadUploader;
import com.vmware.ph.phservice.common.cdf.PayloadUploader;
import com.vmware.ph.phservice.common.manifest.FileSystemManifestContentProvider;
import com.vmware.ph.phservice.common.manifest.ManifestContentProvider;
import com.vmware.ph.phservice.common.ph.DefaultPhClientFactory;
import com.vmware.ph.phservice.common.ph.DefaultPhEnvironmentProvider;
import com.vmware.ph.phservice.common.ph.PhClientFactory;
import com.vmware.ph.phservice.common.ph.PhEnvironmentProvider;
import com.vmware.ph.phservice.common.ph.PhManifestContentProvider;
import com.vmware.ph.phservice.common.ph.PhPayloadUploader;
import com.vmware.ph.phservice.common.ph.internal.AlwaysOnCeipConfigProvider;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

public class LegacyCollectorUtil {

   // --- Constants ---

   // When true, the file system payload uploader is skipped and payloads
   // always go through the PH payload uploader.
   public static final String PHS_SKIP_LOCAL_PAYLOAD_UPLOADER =
      "phs.skipLocalPayloadUploader";

   // When true, the file system manifest is skipped and the manifest
   // is always obtained through the PH manifest content provider.
   public static final String PHS_SKIP_LOCAL_MANIFEST =
      "phs.skipLocalManifest";

   // Properties used in the Property Collector
   public static final String PROP_COLLECTOR_ID           = "cmc.collector_id";
   public static final String PROP_INSTANCE_ID            = "cmc.instance_id";
   public static final String PROP_CMC_TARGET_ENVIRONMENT = "cmc.target_environment";
   /**
    * Read by getPayloadUploader as the output directory for the file-system uploader.
    */
   public static final String PROP_TARGET_PAYLOAD_LOCATION = "cmc.target_payload_location";
   /**
    * Read by getManifestContentProvider as the path of the local manifest file.
    */
   public static final String PROP_MANIFEST_LOCATION      = "cmc.manifest_location";


   // --- Public methods ---
   public static ManifestContentProvider getManifestContentProvider(
         Properties collectorProperties,
         PayloadAuditPersisterProvider payloadAuditPersisterProvider,
         ProxySettingsProvider proxySettingsProvider
   ) {
      ManifestContentProvider manifestContentProvider = null;
      // Boolean.parseBoolean is true only for a case-insensitive "true", so a missing or
      // misspelled value keeps the local manifest path enabled.
      boolean skipLocalManifest =
         Boolean.parseBoolean(collectorProperties.getProperty(
               PHS_SKIP_LOCAL_MANIFEST, "false"));
      if (!skipLocalManifest) {
         String manifestFilePathName = collectorProperties.getProperty(PROP_MANIFEST_LOCATION);
         // A missing location leaves the provider null, which sends control to the PH fallback
         // even when the skip flag is false.
         if (manifestFilePathName != null) {
            manifestContentProvider = new FileSystemManifestContentProvider(manifestFilePathName);
         }
      }
      // Reached when the skip flag is true or no manifest location is configured.
      if (manifestContentProvider == null) {
         // The target environment property is passed on unchecked, so it may be null here.
         PhEnvironmentProvider phEnvironmentProvider = new DefaultPhEnvironmentProvider(
               collectorProperties.getProperty(PROP_CMC_TARGET_ENVIRONMENT));
         // A new factory is built on every call, so the manifest provider and the payload uploader
         // never share a client factory.
         PhClientFactory phClientFactory = new DefaultPhClientFactory(
               phEnvironmentProvider,
               createPayloadAuditPersisterProviderAdapter(payloadAuditPersisterProvider),
               proxySettingsProvider,
               new AlwaysOnCeipConfigProvider());
         manifestContentProvider = new PhManifestContentProvider(phClientFactory);
      }
      return manifestContentProvider;
   }

   public static PayloadUploader getPayloadUploader(
         Properties collectorProperties,
         PayloadAuditPersisterProvider payloadAuditPersisterProvider,
         ProxySettingsProvider proxySettingsProvider,
         ExecutorService executorService
   ) {
      PayloadUploader payloadUploader = null;
      // Parsed the same way as the manifest flag: anything but "true" keeps the local uploader
      // enabled.
      boolean skipLocalPayloadUploader =
         Boolean.parseBoolean(collectorProperties.getProperty(
               PHS_SKIP_LOCAL_PAYLOAD_UPLOADER, "false"));
      if (!skipLocalPayloadUploader) {
         String outputDir = collectorProperties.getProperty(PROP_TARGET_PAYLOAD_LOCATION);
         if (outputDir != null) {
            // The caller's executor is handed to the uploader, so the caller keeps ownership of
            // its lifecycle.
            payloadUploader = new FileSystemPayloadUploader(outputDir, executorService);
         }
      }

      // Same fallback rule as the manifest: skip flag set, or no payload location configured.
      if (payloadUploader == null) {
         PhEnvironmentProvider phEnvironmentProvider = new DefaultPhEnvironmentProvider(
               collectorProperties.getProperty(PROP_CMC_TARGET_ENVIRONMENT));
         PhClientFactory phClientFactory = new DefaultPhClientFactory(
               phEnvironmentProvider,
               createPayloadAuditPersisterProviderAdapter(payloadAuditPersisterProvider),
               proxySettingsProvider,
               new AlwaysOnCeipConfigProvider());
         payloadUploader = new PhPayloadUploader(phClientFactory, executorService);
      }

      return payloadUploader;
   }

   // Adapts the phservice PayloadAuditPersisterProvider to the one
   // expected by the common PH classes
   public static com.vmware.ph.phservice.common.ph.PayloadAuditPersisterProvider
         createPayloadAuditPersisterProviderAdapter(
               final PayloadAuditPersisterProvider payloadAuditPersisterProvider
   ) {
      // A null provider yields a null adapter rather than a wrapper, and that null is passed on
      // into DefaultPhClientFactory.
      if (payloadAuditPersisterProvider == null) {
         return null;
      } else {
         return new com.vmware.ph.phservice.common.ph.PayloadAuditPersisterProvider() {
            @Override
            public PayloadAuditPersister getPayloadAuditPersister() {
               // Delegates on each call, so the persister is looked up when it is needed, not when
               // the adapter is created.
               return payloadAuditPersisterProvider.getPayloadAuditPersister();
            }
         };
      }
   }

   public static CollectionSchedule createCollectionScheduleFromCollectionPeriod(
         CollectionPeriod collectionPeriod
   ) {
      // Every period other than DAILY maps to WEEKLY; a null period throws NullPointerException
      // from the equals call.
      if (collectionPeriod.equals(CollectionPeriod.DAILY)) {
         return CollectionSchedule.DAILY;
      } else {
         return CollectionSchedule.WEEKLY;
      }
   }
}
