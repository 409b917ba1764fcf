/*
 * Writes a zip archive from a file or a directory tree, recursing into directories and storing
 * only regular files, with entry paths joined by forward slashes. The top-level call chooses the
 * roots: a single file, the folder itself when includeIfSourceIsFolder is set, or otherwise each
 * child of the folder so that its contents sit at the archive root.
 */
package com.vmware.ph.utils.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 *
 * Utility to produce ZIP bundles.
 *
 */
public final class Zip {

   public static final String ZIP_PATH_SEPARATOR = "/";

   public static void zip(File fileOrFolder,
                          File zipOutputFile,
                          boolean includeIfSourceIsFolder) throws IOException {
      try (FileOutputStream fos = new FileOutputStream(zipOutputFile)) {
         try (ZipOutputStream zos = new ZipOutputStream(fos)) {
            final File[] allFiles;
            if (fileOrFolder.isFile() || includeIfSourceIsFolder) {
               allFiles = new File[] { fileOrFolder };
            } else {
               // For a folder src holding a.txt and d/b.txt this gives entries a.txt and d/b.txt,
               // or src/a.txt and src/d/b.txt when the flag is set.
               allFiles = fileOrFolder.listFiles();
               if (allFiles == null) {
                  throw new IOException("Cannot list the files of " + fileOrFolder);
               }
            }
            for (File f : allFiles) {
               doZip(f, f.getName(), zos);
            }
         }
      }
   }

   private static void doZip(File file, String name, ZipOutputStream zos) throws IOException {
      // Directories get no entry of their own, so an empty folder leaves nothing in the archive.
      if (file.isDirectory()) {
         final File[] files = file.listFiles();
         if (files != null) {
            for (File f : files) {
               String childName = name + ZIP_PATH_SEPARATOR + f.getName();
               doZip(f, childName, zos);
            }
         }
      } else {
         try (FileInputStream fis = new FileInputStream(file)) {
            ZipEntry entry = new ZipEntry(name);
            // putNextEntry closes the previous entry, and closing the ZipOutputStream closes the
            // last one and writes the central directory.
            zos.putNextEntry(entry);
            IOUtils.copy(fis, zos);
         }
      }
   }
}
