/*
 * Extracts the regular-file entries of an uncompressed tar archive into a destination folder,
 * recreating each entry's relative path beneath it. The folder is created first if missing, then
 * entries are read in archive order from one stream; entries that are not regular files are
 * skipped, and the parent folders of each written file come from ensureParentExists instead. Every
 * entry path is resolved against the folder and rejected with an IOException if it would land
 * outside it.
 */
package com.vmware.ph.utils.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 *
 * Utility to decompress tar bundles.
 *
 */
public class UnTar extends AbstractArchiveExtractor {

   public UnTar(File fileToDecompress) {
      super(fileToDecompress);
   }

   public UnTar(String filePath) {
      this(new File(filePath));
   }

   @Override
   public void extractToFolder(File folder) throws IOException {
      log.trace("Extracting archive " + fileToDecompress.getAbsolutePath());
      validateFolderLocationExists(folder);

      try (
               final InputStream tarInputStream =
                        new FileInputStream(fileToDecompress);
               final TarArchiveInputStream archiveInputStream =
                        new TarArchiveInputStream(tarInputStream);) {
         TarArchiveEntry tarEntry = null;
         // getNextTarEntry moves the shared stream to the start of that entry's data, so the copy
         // below reads exactly this entry's bytes and stops at its end.
         while ((tarEntry = archiveInputStream.getNextTarEntry()) != null) {
            if (!tarEntry.isFile()) {
               continue; // not sure if we are ok to skip directories.
            } else {
               log.trace("Extracting entry " + tarEntry.getName());
            }

            // Passing the name through File turns the archive's forward slashes into the platform
            // separator.
            final File tarFile = new File(tarEntry.getName());
            final File destination = resolveEntry(folder, tarFile.getPath());

            ensureParentExists(destination);

            try (
                     final OutputStream fileOutputStream = new FileOutputStream(destination);) {
               readWriteStreams(archiveInputStream, fileOutputStream);
               fileOutputStream.flush();
               log.trace("File " + tarEntry.getName() + " extracted.");
            }
         }
      }

      log.trace("File " + fileToDecompress.getAbsolutePath() + " sucessfully extracted at " + folder.getAbsolutePath());
   }

   /**
    * Canonical paths collapse .. segments, so folder /out with entry ../etc/x resolves to /etc/x
    * and throws; the trailing separator on the prefix keeps a sibling such as /out2/a from passing
    * as inside /out, and an entry resolving to the folder itself is allowed.
    */
   private static File resolveEntry(File folder, String entryName) throws IOException {
      final File destination = new File(folder, entryName);
      final String folderPath = folder.getCanonicalPath();
      final String destinationPath = destination.getCanonicalPath();
      final String prefix =
               folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
      if (!destinationPath.equals(folderPath) && !destinationPath.startsWith(prefix)) {
         throw new IOException("Archive entry " + entryName
                  + " resolves outside of the destination folder " + folder.getAbsolutePath());
      }
      return destination;
   }
}
