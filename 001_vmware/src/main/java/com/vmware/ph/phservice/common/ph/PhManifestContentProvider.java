/*
 * Fetches manifest content for a collector through a client made by the injected factory, and
 * reports itself as always enabled.
 */
package com.vmware.ph.phservice.common.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.exceptions.collector.InvalidCollectorException;
import com.vmware.ph.phservice.common.exceptionsCollection.ExceptionsContextManager;
import com.vmware.ph.phservice.common.manifest.ManifestContentProvider;

public class PhManifestContentProvider implements ManifestContentProvider {

   private final PhClientFactory _phClientFactory;

   public PhManifestContentProvider(PhClientFactory phClientFactory) {
      _phClientFactory = phClientFactory;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public String getManifestContent(String collectorId, String collectorInstanceId)
         throws ManifestException {
      // The outer try also encloses creating and closing the client, so failures of the caught
      // types raised there are mapped too.
      try {
         // A new client is made for each call and closed by try-with-resources once getManifest
         // returns or throws.
         try (final PhClient phClient = _phClientFactory.createPhClient(
               new Collector(collectorId, collectorInstanceId))) {
            return phClient.getManifest(collectorId, collectorInstanceId);
         }

      } catch (InvalidCollectorException ice) {
         // An invalid collector gets its own error type, separate from GENERAL_ERROR. The wrapped
         // exception goes through ExceptionsContextManager.store, and what store returns is
         // thrown.
         throw ExceptionsContextManager.store(new ManifestException(
               ManifestExceptionType.INVALID_COLLECTOR_ERROR, ice));

      } catch (PhClientConnectionException | RuntimeException ex) {
         // Connection failures and any runtime exception, including one from the factory, become
         // GENERAL_ERROR.
         throw ExceptionsContextManager.store(new ManifestException(
               ManifestExceptionType.GENERAL_ERROR, ex));
      }
   }
}
