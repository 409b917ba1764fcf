package com.vmware.ph.client.api.commondataformat.persistence;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;

import java.io.IOException;

/**
 * A simple interface responsible for persisting Payloads where audit is needed.
 *
 * <p>
 * The default PhClient implementation is {@link AuditFilePayloadPersister}
 */
public interface PayloadAuditPersister {

   /**
    * Persists the given payload together with its envelope.
    */
   public void persistPayload(Payload payload, PayloadEnvelope payloadEnvelope) throws IOException;

}
