/*
 * Extracts every entry of a zip file into a destination folder, recreating the stored paths under
 * it: directory entries become folders and file entries are copied out through the shared helpers.
 * The archive is opened with random access and entries are taken in the order ZipFile enumerates
 * them. Each entry name is checked to resolve inside the folder before anything is created or
 * written for it.
 */
package com.vmware.ph.utils.compress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZip extends AbstractArchiveExtractor {

   public UnZip(String filePath) {
      this(new File(filePath));
   }

   public UnZip(File fileToUnzip) {
      super(fileToUnzip);
   }

   @Override
   public void extractToFolder(File dir) throws IOException {
      log.trace("Extracting archive " + fileToDecompress.getAbsolutePath());

      try (
               final ZipFile zipFile = new ZipFile(fileToDecompress);) {
         final Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

         if (zipFileEntries == null) {
            throw new IllegalStateException("Zip file " + fileToDecompress.getAbsolutePath()
                     + " has no zip file entries, is this a valid archive?");
         }
         // The folder is prepared only after the archive opened, so a zip that cannot be read
         // fails before any folder is created.
         validateFolderLocationExists(dir);

         while (zipFileEntries.hasMoreElements()) {
            final ZipEntry zipEntry = zipFileEntries.nextElement();
            final String currentEntryName = zipEntry.getName();
            // The check runs for directory entries too, so a folder entry such as ../x is rejected
            // before mkdirs runs.
            final File destination = resolveEntry(dir, currentEntryName);

            // Parents are created for every entry, so a file entry is written even when its folder
            // has no directory entry of its own in the archive.
            ensureParentExists(destination);
            log.trace("Extracting entry " + currentEntryName);

            if (!zipEntry.isDirectory()) {
               try (
                        final InputStream inputStream = zipFile.getInputStream(zipEntry);
                        final FileOutputStream fileOutputStream = new FileOutputStream(destination);) {
                  readWriteStreams(inputStream, fileOutputStream);
                  fileOutputStream.flush();
               }
               log.trace("File " + currentEntryName + " extracted.");
            } else {
               if (zipEntry.isDirectory()) {
                  destination.mkdirs();
                  log.trace("Created folder " + destination.getAbsolutePath());
               }
            }
         }
         log.trace("File " + fileToDecompress.getAbsolutePath() + " sucessfully extracted at "
                  + dir.getAbsolutePath());
      }
   }

   /**
    * Canonical form collapses .. segments and the trailing separator on the prefix keeps e.g.
    * /out2/a from passing for folder /out; an entry resolving to the folder itself is allowed.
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
