/*
 * Returns a new AuditFilePayloadPersister, which validates and may create the configured file.
 */
package com.vmware.ph.client.api.commondataformat.persistence;

import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;

public class PayloadAuditPersisterFactory {

   public PayloadAuditPersister createPayloadPersister(AuditFileConfig config) {
      return new AuditFilePayloadPersister(config);
   }
}
