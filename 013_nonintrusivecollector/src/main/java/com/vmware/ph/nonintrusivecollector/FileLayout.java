/*
 * Maps a collection root to the fixed paths the collector uses, purely by building File objects
 * without creating anything on disk. Working data sits under wrk: per-host folders, a vc folder
 * and performance-stats.txt. Outputs sit under ready-to-upload and are named by host id. For root
 * r and host-12 this gives r/wrk/host-12/sb, r/wrk/host-12/esxcfg/esxcfg-info.xml, and
 * r/ready-to-upload/host-12-sb.zip, host-12-sb.tar.gz and host-12-esxcfg.zip.
 */
package com.vmware.ph.nonintrusivecollector;

import java.io.File;

public class FileLayout {

   public File getEsxSupportBundleWorkingFolder(File workingFolderForHost) {
      return new File(workingFolderForHost, "sb");
   }

   public File getEsxCfgXmlFile(File workingFolderForHost) {
      return new File(new File(workingFolderForHost, "esxcfg"), "esxcfg-info.xml");
   }

   public File getWorkingFolderForHost(File collectionRootFolder, String hostMoId) {
      return new File(getWorkingFolderForCollection(collectionRootFolder), hostMoId);
   }

   public File getWorkingFolderForCollection(File collectionRootFolder) {
      return new File(collectionRootFolder, "wrk");
   }

   public File getWorkingFolderForThisVc(File collectionRootFolder) {
      return new File(getWorkingFolderForCollection(collectionRootFolder), "vc");
   }

   public File getRTUZipFileForHostBundle(File collectionRootFolder, String hostMoId) {
      return new File(getReadyToUploadFolder(collectionRootFolder), hostMoId + "-sb.zip");
   }

   public File getRTUFileForHostBundleWhenThereAreNoFileFilters(File collectionRootFolder, String hostMoId) {
      return new File(getReadyToUploadFolder(collectionRootFolder), hostMoId + "-sb.tar.gz");
   }

   public File getRTUZipFileForHostEsxcfg(File collectionRootFolder, String hostMoId) {
      return new File(getReadyToUploadFolder(collectionRootFolder), hostMoId + "-esxcfg.zip");
   }

   /**
    * Names the folder with the current epoch milliseconds, so two calls within the same
    * millisecond return the same folder.
    */
   public File generateCollectionFolderName(File stagingFolder) {
      return new File(stagingFolder, "" + System.currentTimeMillis());
   }

   public File getPerformanceStatsFile(File collectionRootFolder) {
      return new File(getWorkingFolderForCollection(collectionRootFolder), "performance-stats.txt");
   }
   public File getReadyToUploadFolder(File collectionRootFolder) {
      return new File(collectionRootFolder, "ready-to-upload");
   }

}
