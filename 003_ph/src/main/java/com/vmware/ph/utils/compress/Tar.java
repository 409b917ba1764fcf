/*
 * Writes a new uncompressed tar archive containing a fixed list of files, each stored flat under
 * its own file name without any directory path. Constructors pass their input to an
 * ArgumentChecker not-null check and copy it into a private list; the array form also checks each
 * element. createBundle refuses an existing destination, then streams each file's contents into
 * its own entry in list order. The String overload only wraps the path in a File.
 */
package com.vmware.ph.utils.compress;

import com.vmware.ph.utils.ArgumentChecker;
import com.vmware.ph.utils.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to produce tar.
 *
 */
public class Tar {

   protected static final Logger log =
            LoggerFactory.getLogger("ph.compress." + Tar.class.getSimpleName());

   private final List<File> filesToBundle;

   public Tar(File... filesToBundle) {
      new ArgumentChecker().addCheckNotNull(filesToBundle, "filesToBundle").checkLogErrorAndThrow(
               log);
      // Copying into a new list keeps later changes to the caller's array out of the bundle.
      this.filesToBundle = new ArrayList<File>(filesToBundle.length);
      for (File f : filesToBundle) {
         new ArgumentChecker().addCheckNotNull(f, "file in the array of bundles").checkLogErrorAndThrow(
                  log);
         this.filesToBundle.add(f);
      }
   }

   public Tar(Collection<File> filesToBundle) {
      new ArgumentChecker().addCheckNotNull(filesToBundle, "filesToBundle").checkLogErrorAndThrow(
               log);
      this.filesToBundle = new ArrayList<File>(filesToBundle.size());
      // Elements of the collection are added without a per-element check, unlike the array
      // constructor.
      this.filesToBundle.addAll(filesToBundle);
   }

   public void createBundle(File destination) throws FileNotFoundException, IOException {
      Exceptions.traceEnteringWithInput(log, destination.toString());
      // FileOutputStream would otherwise truncate an existing file, so a repeated bundle to the
      // same path needs the old file removed first.
      if (destination.exists()) {
         throw new IllegalArgumentException("Cannot create tar bundle using destionation "
                  + destination + ", it already exists, I refuse to overwrite it.");
      }

      try (final TarArchiveOutputStream taos =
               new TarArchiveOutputStream(new FileOutputStream(destination))) {
         for (final File fileToBundle : filesToBundle) {
            log.info("Bundling file " + fileToBundle + " to bundle " + destination);
            // The entry takes its size from the file, and its name is the bare file name, e.g.
            // /tmp/a/log.txt is stored as log.txt.
            final ArchiveEntry tarEntry =
                     taos.createArchiveEntry(fileToBundle, fileToBundle.getName());
            taos.putArchiveEntry(tarEntry);
            try (final InputStream inputStream = new FileInputStream(fileToBundle)) {
               // The entry size was fixed from the file length when the entry was created, so
               // closeArchiveEntry expects exactly that many bytes copied and must run before the
               // next putArchiveEntry.
               final long bytesWritten = IOUtils.copy(inputStream, taos);
               taos.closeArchiveEntry();
               log.trace("File " + fileToBundle + " bundled successfully, bytes written "
                        + bytesWritten);
            }
         }
      }

      // The length is read after try-with-resources closed the stream, so it counts the finished
      // archive including its trailer.
      log.trace("Tar bundle " + destination + " created successfully, the total lenght of the bundle is " + destination.length());
   }

   public void createBundle(String destination) throws FileNotFoundException, IOException {
      createBundle(new File(destination));
   }
}
