/*
 * Returns a new AuditFilePayloadPersister, which validates and may create the configured file.
 */
package com.vmware.ph.client.api.commondataformat.persistence;

public class PayloadAuditPersisterFactory {

   public PayloadAuditPersister createPayloadPersister(AuditFileConfig config) {
      return new AuditFilePayloadPersister(config);
   }
}
