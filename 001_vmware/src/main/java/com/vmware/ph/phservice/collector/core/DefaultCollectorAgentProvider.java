/*
 * Builds one CollectorAgentId from the given ids at construction and returns that same instance on
 * every call.
 */
package com.vmware.ph.phservice.collector.core;

public class DefaultCollectorAgentProvider implements CollectorAgentProvider {
   private final CollectorAgentId _agentId;

   public DefaultCollectorAgentProvider(String collectorId, String collectorInstanceId) {
      _agentId = new CollectorAgentId(collectorId, collectorInstanceId);
   }

   @Override
   public CollectorAgentId getCollectorAgentId() {
      return _agentId;
   }
}
