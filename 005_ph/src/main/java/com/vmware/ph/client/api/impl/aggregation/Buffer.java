package com.vmware.ph.client.api.impl.aggregation;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.annotation.ThreadSafe;

/**
 * Represents a buffer that can be used for appending data from multiple producers and consuming it by a single consumer.
 * Appending data is done when data is generated and consuming data is done when data is aggregated and uploaded.
 */
@ThreadSafe
public interface Buffer extends Closeable {

   /**
    * Writes the specified data in the buffer.
    *
    * @param data
    *           between offset until length will be written in the buffer.
    * @throws IOException
    *            if writing to the buffer fails.
    */
   public void writeData(byte[] data, int offset, int length) throws IOException;

   /**
    * @return true if there is data in the buffer that is ready to be consumed (uploaded) and a consumer has to call {@link #getBufferedData()} to retrieve it and
    * then to call {@link #releaseData(boolean)} to release it.
    */
   public boolean isReadyToConsume();

   /**
    * If there is prepared for uploading data (if isReadyToConsume previously returned true), returns an InputStream for reading this data, ready for adding it
    * to the body of a POST or PUT request.
    */
   public BufferedData getBufferedData();

   /**
    * Releases the data which was previously retrieved with {@link #getBufferedData()}.
    *
    * @param success
    *           If true, tells the Buffer that the data has been consumed successfully and will dispose of it. If false, tells the Buffer that the consumption of
    *           the data has failed and will allow re-consumption of it.
    */
   public void releaseData(boolean success);

   /**
    * This is the resulting data from a call to {@link #getBufferedData()}.
    */
   class BufferedData {
      private final long length;
      private final InputStream inputStream;

      public BufferedData(InputStream inputStream, long length) {
         this.inputStream = inputStream;
         this.length = length;
      }

      public long getLength() {
         return length;
      }

      public InputStream getInputStream() {
         return inputStream;
      }

   }

}
