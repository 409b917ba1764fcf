package com.vmware.ph.phservice;

/**
 * Provider of persisters of any documents produced and uploaded to the cloud by the collectors.
 */
@Deprecated
public interface PayloadAuditPersisterProvider extends com.vmware.ph.phservice.common.ph.PayloadAuditPersisterProvider {
}
