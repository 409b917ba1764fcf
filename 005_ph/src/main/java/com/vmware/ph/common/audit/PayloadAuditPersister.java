package com.vmware.ph.common.audit;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import java.io.IOException;

/**
 * A simple interface responsible for persisting Payloads where audit is needed.
 *
 * <p>
 * The default PhClient implementation is {@link com.vmware.ph.client.api.commondataformat.persistence.AuditFilePayloadPersister}
 */
public interface PayloadAuditPersister {

   /**
    * Persists nothing: the persister used when audit is off.
    */
   PayloadAuditPersister NO_AUDIT = new PayloadAuditPersister() {
      @Override
      public void persistPayload(Payload payload, PayloadEnvelope payloadEnvelope) {
      }

      @Override
      public void persistCdfAble(CdfAble cdf) {
      }
   };

   /**
    * Persists the given payload together with its envelope.
    */
   public void persistPayload(Payload payload, PayloadEnvelope payloadEnvelope) throws IOException;

   /**
    * Persists one CDF object that is buffered for a later upload.
    */
   public void persistCdfAble(CdfAble cdf) throws IOException;

}
