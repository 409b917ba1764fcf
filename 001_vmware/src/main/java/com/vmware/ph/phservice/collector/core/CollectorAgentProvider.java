/*
 * Supplies the identity of a collector agent as a pair made of a collector id and an instance id.
 */
package com.vmware.ph.phservice.collector.core;

public interface CollectorAgentProvider {
   CollectorAgentId getCollectorAgentId();

   /**
    * Immutable holder of the two ids; neither id is checked for null.
    */
   class CollectorAgentId {
      private final String _collectorId;
      private final String _collectorInstanceId;

      public CollectorAgentId(String collectorId, String collectorInstanceId) {
         _collectorId = collectorId;
         _collectorInstanceId = collectorInstanceId;
      }

      public String getCollectorId() {
         return _collectorId;
      }

      public String getCollectorInstanceId() {
         return _collectorInstanceId;
      }
   }
}
