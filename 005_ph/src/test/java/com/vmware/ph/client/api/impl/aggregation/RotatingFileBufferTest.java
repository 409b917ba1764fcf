/*
 * Checks that RotatingFileBuffer, limited to two one-byte files with a fixed header, returns
 * gzipped data. After a release with false, once the buffer is full, the next read must return the
 * newest data, not the file that was dropped.
 */
package com.vmware.ph.client.api.impl.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingFileBufferTest {

   /**
    * Decompresses the buffered data, so header and payload come back as one string such as h:a.
    */
   private static String read(Buffer buffer) throws Exception {
      try (InputStream in = new GZIPInputStream(buffer.getBufferedData().getInputStream())) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   @Test
   void aFileDroppedAfterAFailedReadIsNotSentInPlaceOfTheNextOne(@TempDir File folder) throws Exception {
      // files of one byte, at most two of them
      RotatingFileBuffer buffer = new RotatingFileBuffer(folder,
            new RotatingFileBuffer.HeaderProvider.FixedOne("h:".getBytes(StandardCharsets.UTF_8)), 1, 2);
      buffer.writeData(new byte[] { 'a' }, 0, 1);
      assertEquals("h:a", read(buffer));
      buffer.releaseData(false);
      // the full buffer drops "a" to keep "b"
      buffer.writeData(new byte[] { 'b' }, 0, 1);
      assertEquals("h:b", read(buffer));
      buffer.releaseData(true);
      buffer.close();
   }
}
