/*
 * Resolves the directory for stored data from the PS_BASEDIR system property, and falls back to
 * the JVM temp directory when that property is unset.
 */
package com.vmware.ph.phservice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class StorageUtils {
   private final static String STORAGE_DIRECTORY_PROPERTY = "PS_BASEDIR";
   private final static String TEMP_DIRECTORY_PROPERTY = "java.io.tmpdir";

   private static final Log log = LogFactory.getLog(StorageUtils.class);

   /**
    * Provides directory path for storing data.
    */
   public static String getStorageDirectory() {
      String targetDirectory = System.getProperty(STORAGE_DIRECTORY_PROPERTY);
      if (log.isInfoEnabled()) {
         log.info(String.format("storage target directory from sytem property %s: %s", STORAGE_DIRECTORY_PROPERTY, targetDirectory));
      }
      // Only null triggers the fallback to java.io.tmpdir, so a property set to an empty value is
      // returned unchanged.
      if (targetDirectory == null) {
         targetDirectory = System.getProperty(TEMP_DIRECTORY_PROPERTY);
         log.warn("Could not find storage directory. Will default to " + targetDirectory);
      }
      return targetDirectory;
   }
}
