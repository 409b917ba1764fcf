package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.commondataformat.Payload;

import java.io.IOException;
import java.io.OutputStream;

public interface PayloadFormat {
   /**
    * Serializes a {@code Payload} to an {@code OutputStream}
    * @param payload Payload to be serialized
    * @param outputStream OutputStream - is left open by this method
    * @throws IOException if an error occurs
    */
   void serialize(Payload payload, OutputStream outputStream)
         throws IOException;
}
