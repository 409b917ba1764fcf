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
      File res = new File(getWorkingFolderForCollection(collectionRootFolder), hostMoId);
      return res;
   }

   public File getWorkingFolderForCollection(File collectionRootFolder) {
      return new File(collectionRootFolder, "wrk");
   }

   public File getWorkingFolderForThisVc(File collectionRootFolder) {
      File res = new File(getWorkingFolderForCollection(collectionRootFolder), "vc");
      return res;
   }

   public File getRTUZipFileForHostBundle(File collectionRootFolder, String hostMoId) {
      File zipFile = new File(getReadyToUploadFolder(collectionRootFolder), hostMoId + "-sb.zip");
      return zipFile;
   }

   public File getRTUFileForHostBundleWhenThereAreNoFileFilters(File collectionRootFolder, String hostMoId) {
      File tarGzFile = new File(getReadyToUploadFolder(collectionRootFolder), hostMoId + "-sb.tar.gz");
      return tarGzFile;
   }

   public File getRTUZipFileForHostEsxcfg(File collectionRootFolder, String hostMoId) {
      File zipFile = new File(getReadyToUploadFolder(collectionRootFolder), hostMoId + "-esxcfg.zip");
      return zipFile;
   }

   public File generateCollectionFolderName(File stagingFolder) {
      File collectionRootFolder = new File(stagingFolder, "" + System.currentTimeMillis());
      return collectionRootFolder;
   }

   public File getPerformanceStatsFile(File collectionRootFolder) {
      File fPerformanceStats = new File(getWorkingFolderForCollection(collectionRootFolder), "performance-stats.txt");
      return fPerformanceStats;
   }
   public File getReadyToUploadFolder(File collectionRootFolder) {
      return new File(collectionRootFolder, "ready-to-upload");
   }

}
