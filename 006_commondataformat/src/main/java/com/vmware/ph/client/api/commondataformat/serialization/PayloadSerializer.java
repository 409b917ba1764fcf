/*
 * Writes one payload as a sequence: the envelope first, then every resource, then every free-form
 * record. It then closes the given serializer, so the caller cannot reuse it for another payload.
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.io.IOException;

public class PayloadSerializer {

   public void serialize(Payload payload, PayloadEnvelope envelope, CdfSequenceSerializer sequenceSerializer) throws IOException {
      sequenceSerializer.write(envelope);
      for (Resource resource : payload.getResources()) {
         sequenceSerializer.write(resource);
      }
      for (FreeFormData res : payload.getFreeforms()) {
         sequenceSerializer.write(res);
      }
      // Closing here ends the RDF document started when the serializer was created.
      sequenceSerializer.close();
   }
}
