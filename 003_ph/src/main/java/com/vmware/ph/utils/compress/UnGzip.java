/*
 * Decompresses gzip files: an instance inflates its one source file into a single output file, and
 * ungzipRecursively walks a directory tree decompressing each file ending in .gz or .gzip beside
 * where it lies. The public recursive entry builds the extension filter and hands it to a private
 * worker that descends through directories the filter admits and extracts each file it reaches. A
 * failure on one file is logged and the walk goes on with the rest; the archive is deleted only
 * after a successful extraction and only when asked.
 */
package com.vmware.ph.utils.compress;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 *
 * Utility to decompress gzip files.
 *
 */
public class UnGzip extends AbstractArchiveExtractor {

   public UnGzip(String filePath) {
      this(new File(filePath));
   }

   public UnGzip(File fileToUnGzip) {
      super(fileToUnGzip);
   }

   /**
    * Here destination is the output file, not a folder: it is created or truncated and receives
    * the inflated bytes of the single gzip stream.
    */
   @Override
   public void extractToFolder(File destination) throws FileNotFoundException,
            IOException {
      log.trace("Extracting archive " + fileToDecompress.getAbsolutePath());
      try (
               final FileInputStream fileInputStream = new FileInputStream(fileToDecompress);
               final GZIPInputStream gZipInputStream = new GZIPInputStream(fileInputStream);
               final FileOutputStream fileOutputStream = new FileOutputStream(destination);) {
         readWriteStreams(gZipInputStream, fileOutputStream);
         fileOutputStream.flush();
      }
      log.trace("File " + fileToDecompress.getAbsolutePath() + " sucessfully extracted at "
                + destination.getAbsolutePath());
   }

   public static void ungzipRecursively(
            final File parent,
            final boolean deleteArchiveFileWhenDone) {

      FileFilter gzipFilter = new FileFilter() {
         @Override
         public boolean accept(File pathname) {
            // Directories pass so the walk can descend into them; all other files pass only by
            // their extension.
            if (pathname.isDirectory()) {
               return true;
            }

            String filename = pathname.getName();
            int index = filename.lastIndexOf('.');
            // index > 0 excludes names that start with the dot, so a file named .gz is not treated
            // as an archive, while data.tar.gz gives ext gz and is accepted.
            if (index > 0) {
               String ext = filename.substring(index + 1);
               return ("gz".equalsIgnoreCase(ext)) || ("gzip".equalsIgnoreCase(ext));
            }
            return false;
         }
      };

      ungzipRecursively(parent, gzipFilter, deleteArchiveFileWhenDone);
   }

   private static void ungzipRecursively(
            File parent,
            FileFilter fileFilter,
            boolean deleteArchiveFile) {

      // A starting path that is a plain file is extracted directly, without passing the filter.
      if (parent.isDirectory()) {
         log.debug("Recursively ungzipping files in: " + parent);
         File[] children = parent.listFiles(fileFilter);
         // listFiles returns null on an I/O error or when the path cannot be listed, and the empty
         // array then skips it.
         for (File child : children == null ? new File[0] : children) {
            ungzipRecursively(child, fileFilter, deleteArchiveFile);
         }
      } else {
         log.debug("Ungzipping: " + parent);
         UnGzip unGzip = new UnGzip(parent);
         String filename = parent.getName();
         int index = filename.lastIndexOf('.');
         File output = parent;
         if (index > 0) {
            // Only the last extension is dropped and the output stays in the same folder, e.g.
            // logs/data.tar.gz becomes logs/data.tar.
            output = new File(parent.getParentFile(), filename.substring(0, index));
         }
         try {
            unGzip.extractToFolder(output);
            log.debug("Successfully ungzipped as: " + output);
            if (deleteArchiveFile) {
               // The result of delete is only logged; a failed delete does not stop the walk.
               boolean deleteSuccess = parent.delete();
               log.info("Archive file: " + parent + " successfully deleted: "
                        + deleteSuccess);
            }
         } catch (IOException ioe) {
            log.warn("While ungzipping files recursively, there was a failure extracting: "
                     + parent
                     + " as: "
                     + output
                     + ". As a result there are no extracted files, however the archive file was preserved. "
                     + "The recursive ungzipping will continue. "
                     + "Check integrity of the archive file.",
                     ioe);
         }
      }
   }
}
