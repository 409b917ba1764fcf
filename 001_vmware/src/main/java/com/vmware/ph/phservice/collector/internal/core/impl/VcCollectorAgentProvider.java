/*
 * Produces the collector agent identity as a pair of collector id and instance id. Configured
 * values win when they are not blank. Otherwise the collector id falls back to a fixed default,
 * and the instance id is derived from the vCenter instance UUID fetched through the client
 * provider.
 */
package com.vmware.ph.phservice.collector.internal.core.impl;

import com.vmware.ph.phservice.collector.core.CollectorAgentProvider;
import com.vmware.ph.phservice.common.vim.vc.VcClient;
import com.vmware.ph.phservice.common.vim.vc.VcClientProvider;

import org.apache.commons.lang.StringUtils;

/**
 * Provides the collector agent ID for a VC.
 *
 * collector_id - the configured one, or a default value
 * instance_id - the configured one, or ph-VC-GUID
 */
public class VcCollectorAgentProvider implements CollectorAgentProvider {

   /**
    * Returned by getCollectorId whenever the configured id is null, empty or whitespace-only.
    */
   private static final String DEFAULT_COLLECTOR_ID = "vSphere.6_7U2";

   private final VcClientProvider _vcClientProvider;
   private final String _collectorId;
   private final String _collectorInstanceId;

   public VcCollectorAgentProvider(
         VcClientProvider vcClientProvider,
         String collectorId,
         String collectorInstanceId
   ) {
      _vcClientProvider = vcClientProvider;
      _collectorId = collectorId;
      _collectorInstanceId = collectorInstanceId;
   }

   public String getCollectorId() {
      String result = DEFAULT_COLLECTOR_ID;
      // isNotBlank rejects null, "" and whitespace, so a configured " " still yields the default.
      if (StringUtils.isNotBlank(_collectorId)) {
         result = _collectorId;
      }
      return result;
   }

   public String getCollectorInstanceId() {
      String instanceId;
      if (StringUtils.isNotBlank(_collectorInstanceId)) {
         instanceId = _collectorInstanceId;
      } else {
         // The VC is queried on every call with no caching, so each call may contact the server.
         String vcServiceGuid = getVcGuid(_vcClientProvider);
         // For example, an instance UUID of "abc" gives "ph-abc".
         instanceId = "ph-" + vcServiceGuid;
      }
      return instanceId;
   }

   private String getVcGuid(VcClientProvider vcClientProvider) {
      VcClient vcClient = vcClientProvider.getVcClient();
      return vcClient.getServiceInstanceContent().getAbout()
            .getInstanceUuid();
   }

   @Override
   public CollectorAgentId getCollectorAgentId() {
      // Combines both getters, so building the id can trigger a VC query when no instance id is
      // configured.
      return new CollectorAgentId(getCollectorId(), getCollectorInstanceId());
   }

}
