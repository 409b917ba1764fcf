package com.vmware.ph.extension;

import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.common.audit.PayloadAuditPersister;

/**
 * A {@link PayloadAuditPersister} that writes to an audit file, loaded through {@link java.util.ServiceLoader}
 * by the PhClientBuilder; the builder hands it the audit file configuration before use.
 */
public interface AuditFilePayloadExtension extends PayloadAuditPersister {

   void setAuditFileConfiguration(AuditFileConfig config);
}
