/*
 * Removes lines by copying every other line to a sibling file "<canonical path>.tmp", deleting the
 * original and moving the copy into its place. Matching uses String.contains, so it is
 * case-sensitive: with "password", a line holding only "Password" is kept. The rewritten file uses
 * \n line endings whatever the input used, and its last line always ends with \n.
 */
package com.vmware.ph.nonintrusivecollector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes, in place, every line of a text file that contains the alert word.
 *<p>
 * This class works only with text files and line by line.
 */
public class ScannerCleaner {
   private static final Logger log = LoggerFactory.getLogger(ScannerCleaner.class);

   private final String alertWord;

   public ScannerCleaner(final String alertWord) {
      this.alertWord = alertWord;
   }

   /**
    * A missing path or a directory is a no-op; IllegalAccessException from scanning is rethrown
    * unchecked.
    */
   public void clean(final File textFile) throws IOException {
      if (!textFile.isFile()) {
         log.debug("Ignoring missing file {}", textFile.getAbsolutePath());
         return;
      }

      try {
         scanFile(textFile);
      } catch (final IllegalAccessException ex) {
         throw new RuntimeException(ex);
      }
   }

   private void scanFile(final File textFile) throws IOException, IllegalAccessException {
      // The temporary file sits beside the original, and any existing file with that name is
      // overwritten by the writer.
      final File tempFile = new File(textFile.getCanonicalPath() + ".tmp");
      try {
         copyNonMatchingLines(textFile, tempFile);

         FileUtils.forceDelete(textFile);
         FileUtils.moveFile(tempFile, textFile);
      } finally {
         // After a successful move the temporary file no longer exists; this delete only matters
         // when copying, deleting or moving failed.
         tempFile.delete();
      }
   }

   private void copyNonMatchingLines(final File textFile, final File tempFile)
         throws IOException, IllegalAccessException {
      // The writer sits in the inner try, so it is flushed and closed before scanFile deletes and
      // replaces the original.
      try (BufferedReader br = makeReader(textFile)) {
         try (Writer out = makeWriter(tempFile)) {
            // readLine strips \n, \r or \r\n, which is why the output adds \n explicitly.
            for (String nextLine = br.readLine(); nextLine != null; nextLine = br.readLine()) {
               if (!nextLine.contains(alertWord)) {
                  out.write(nextLine);
                  out.write('\n');
               } else {
                  log.debug("Removed sensitive line from {}", textFile);
               }
            }
         }
      }
   }

   private BufferedReader makeReader(final File textFile) throws IOException {
      final InputStream stream = new FileInputStream(textFile);
      // Input is decoded as UTF-8 and makeWriter encodes as UTF-8, so the text round-trips for
      // UTF-8 files.
      final Reader reader = new InputStreamReader(stream, "UTF-8");
      return new BufferedReader(reader);
   }

   private Writer makeWriter(final File outputFile) throws IOException {
      final OutputStream stream = new FileOutputStream(outputFile);
      final Writer writer = new OutputStreamWriter(stream, "UTF-8");
      return new BufferedWriter(writer);
   }
}
