package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.io.Closeable;
import java.io.IOException;

/**
 * Allows serializing a sequence of envelopes into a stream
 */
public interface CdfSequenceSerializer extends Closeable {

   /**
    * Writes a payload envelope to the stream
    */
   void write(PayloadEnvelope envelope)
         throws IOException;

   /**
    * Writes a resource to the stream
    */
   void write(Resource resource)
         throws IOException;

   /**
    * Writes free-form data to the stream
    */
   void write(FreeFormData freeFormData)
         throws IOException;
}
