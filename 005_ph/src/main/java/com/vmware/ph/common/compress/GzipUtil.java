package com.vmware.ph.common.compress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of files.
 */
public class GzipUtil {

   /**
    * Writes the gzip of {@code in} to {@code out}, replacing {@code out}.
    */
   public static void gzipFile(File in, File out) throws IOException {
      try (OutputStream gzip = new GZIPOutputStream(new FileOutputStream(out))) {
         Files.copy(in.toPath(), gzip);
      }
   }

   private GzipUtil() {
   }
}
