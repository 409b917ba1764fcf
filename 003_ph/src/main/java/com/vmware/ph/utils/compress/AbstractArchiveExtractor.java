/*
 * Base for extractors that unpack one archive file, fixed at construction, into a destination;
 * subclasses implement the File-based extractToFolder and use the protected helpers to prepare
 * folders and copy entry data. The String overload only converts the path to a File and dispatches
 * to the subclass. All subclasses log through one shared logger under the ph.decompress category.
 */
package com.vmware.ph.utils.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractArchiveExtractor {

   protected static final Logger log =
            LoggerFactory.getLogger("ph.decompress." + AbstractArchiveExtractor.class.getSimpleName());

   protected final File fileToDecompress;

   public AbstractArchiveExtractor(File fileToDecompress) {
      this.fileToDecompress = fileToDecompress;
   }

   public abstract void extractToFolder(File destination) throws IOException;

   public void extractToFolder(String folderPath) throws IOException {
      extractToFolder(new File(folderPath));
   }

   /**
    * Throws RuntimeException when the folder is missing and mkdirs cannot create it, for example
    * when a regular file already occupies the path.
    */
   protected void validateFolderLocationExists(File dir) {
      if (dir.exists() && dir.isDirectory()) {
         log.trace("Folder " + dir.getAbsolutePath() + " alredy exists.");
      } else if (!dir.mkdirs()) {
         throw new RuntimeException("Cannot create folder " + dir.getAbsolutePath());
      } else {
         log.trace("Created folder " + dir.getAbsolutePath());
      }
      if (!dir.isDirectory()) {
         throw new IllegalArgumentException("Destination folder " + dir.getAbsolutePath()
                  + " must be a directory.");
      }
   }

   /**
    * Callers pass a destination built as a child of a folder, so it has a parent; parent folders
    * that already exist are left as they are.
    */
   protected void ensureParentExists(File file) {
      // Create parent directories if necessary.
      File destinationParent = file.getParentFile();
      if (!destinationParent.exists()) {
         destinationParent.mkdirs();
      }
   }

   /**
    * Copies until the input reports end of stream and neither closes nor flushes either stream;
    * the callers own both and flush afterwards.
    */
   protected void readWriteStreams(InputStream zipInputStream, OutputStream fileOutputStream) throws IOException {
      IOUtils.copy(zipInputStream, fileOutputStream);
   }
}
