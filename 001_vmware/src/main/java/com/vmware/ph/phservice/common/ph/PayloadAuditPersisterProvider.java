/*
 * Supplies the persister that audits payloads of newly built clients.
 */
package com.vmware.ph.phservice.common.ph;

import com.vmware.ph.common.audit.PayloadAuditPersister;

public interface PayloadAuditPersisterProvider {
   PayloadAuditPersister getPayloadAuditPersister();
}
