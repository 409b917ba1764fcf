/*
 * Contract for writing a stream of CDF objects one at a time, then closing the stream.
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import java.io.Closeable;
import java.io.IOException;

public interface CdfSequenceSerializer extends Closeable {

   void write(CdfAble cdf) throws IOException;
}
