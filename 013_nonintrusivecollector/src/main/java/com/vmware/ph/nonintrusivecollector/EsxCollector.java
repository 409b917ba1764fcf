/*
 * Walks every host in the vCenter inventory and, for each one, writes its version and hardware
 * UUID to a shared performance-stats file. Hosts older than the minimum supported version are
 * skipped. For the rest, the manifest entry chosen for the host's version decides whether the
 * esxcfg-info XML and a support bundle are gathered into the ready-to-upload folder. The XML has
 * its lines containing "password" removed before it is zipped. The bundle is moved as is when
 * there are no file filters; otherwise it is extracted, filtered and re-zipped. FileLayout
 * supplies every path, and each timing or size is appended as a tab-separated line through
 * VC55u2CollectorStatistics. Errors are caught per host, so one failing host does not stop the
 * loop.
 */
package com.vmware.ph.nonintrusivecollector;

import com.vmware.ph.collect.vim.DefaultSupportBundleFilter;
import com.vmware.ph.collect.vim.DownloadHelper;
import com.vmware.ph.collect.vim.EsxCfgInfoCollector;
import com.vmware.ph.collect.vim.InventoryScanner;
import com.vmware.ph.common.vsphere.impl.InventoryHelper;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.dataset.FileListFilter;
import com.vmware.ph.dataset.ProductVersion;
import com.vmware.ph.nonintrusivecollector.manifest.Envelope;
import com.vmware.ph.nonintrusivecollector.manifest.Esx;
import com.vmware.ph.nonintrusivecollector.manifest.ManifestHelper;
import com.vmware.ph.utils.Exceptions;
import com.vmware.ph.utils.compress.UnGzip;
import com.vmware.ph.utils.compress.UnTar;
import com.vmware.ph.utils.compress.Zip;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsxCollector {

   private final Logger log = LoggerFactory.getLogger(getClass());

   /**
    * Appends metric lines to the performance-stats file; one instance serves every host and every
    * step.
    */
   private final VC55u2CollectorStatistics statsWriter;
   /**
    * Drops every line containing the literal word "password" from the esxcfg XML before it is
    * archived.
    */
   private final ScannerCleaner esxCfgCleaner;

   public EsxCollector() {
      statsWriter = new VC55u2CollectorStatistics();
      esxCfgCleaner = new ScannerCleaner("password");
   }

   /**
    * Works in two stages: it gunzips into a temporary tar in the default temp directory, then
    * untars into the destination. The caller's tar.gz is gone once this returns, which is why
    * later checks test isFile before deleting it.
    */
   private void extractTarGzAndDeleteOriginal(File fTarGz, File destinationFolder) throws IOException {
      UnGzip unGzip = new UnGzip(fTarGz);
      File fTar = File.createTempFile("tar", "tar");
      unGzip.extractToFolder(fTar);
      //Delete the file as early as possible.
      fTarGz.delete();

      UnTar untar = new UnTar(fTar);
      untar.extractToFolder(destinationFolder);
      //Delete the file as early as possible.
      fTar.delete();
   }

   /**
    * Entry point.
    * 
    * @param vcView
    * @param manifests the manifest structure. It may be empty.
    * @param collectionRootFolder
    */
   @SuppressWarnings("resource")
   public void collectFromAllHosts(final VcServerView vcView, final Envelope manifests, final File collectionRootFolder) {
      // This outer try only catches failures outside the per-host try, such as failing to list the
      // hosts; in that case the whole vCenter is skipped.
      try {
         Exceptions.traceEnteringWithInput(log, "workingFolder=" + collectionRootFolder + ", vcView=" + vcView);
         ManagedObjectReference[] arrMorHosts = InventoryHelper.retrieveAllHosts(vcView);
         for (ManagedObjectReference morHost : arrMorHosts) {
            String moidHost = morHost.getValue();
            try {
               log.trace("Starting working with {}.", moidHost);
               HostSystem esx = vcView.createStub(HostSystem.class, morHost);
               log.info("Requesting host version for {} ...", moidHost);
               ProductVersion esxVersion = InventoryScanner.getHostVersion(esx);
               log.info("Requesting host version for {} DONE. Version is {}", moidHost, esxVersion);
               FileLayout fl = new FileLayout();
               File fPerformanceStats = fl.getPerformanceStatsFile(collectionRootFolder);
               // The version and UUID lines are written before the version check, so skipped hosts
               // still appear in the stats. For example, host-12 at version v gives
               // "version-of-host-12\tv".
               statsWriter.appendTextToFile(fPerformanceStats, "version-of-" + moidHost + "\t" + esxVersion);
               addEsxUuidToStats(esx, fPerformanceStats);
               // A positive compareTo means the minimum supported version is greater than the
               // host's version, so the host is older and nothing else is collected for it.
               if (0 < InventoryScanner.MIN_HOST_SUPPORTED_VERSION.compareTo(esxVersion)) {
                  log.info("Host {} version is {}, which is before 5.0.0, skipping this host.", moidHost, esxVersion);
                  continue;
               }
               File workingFolderForHost = fl.getWorkingFolderForHost(collectionRootFolder, moidHost);
               workingFolderForHost.mkdirs();

               ManifestHelper manifestHelper = new ManifestHelper();
               // Picks the manifest entry that applies to this host's version; the envelope itself
               // may be empty.
               Esx esxManifests = manifestHelper.getEsxManifest(manifests, esxVersion);

               if (esxManifests.includeEsxCfgInfoXml) {
                  File esxCfgXmlFile = new FileLayout().getEsxCfgXmlFile(workingFolderForHost);
                  collectEsxCfgXml(vcView, esx, esxCfgXmlFile, fPerformanceStats);
   
                  // Cleaning and zipping share one try, so when cleaning fails no zip is produced
                  // for this host. The finally deletes the plain XML in both cases, leaving only
                  // the cleaned zip.
                  try {
                     esxCfgCleaner.clean(esxCfgXmlFile);
                     File zipFile = fl.getRTUZipFileForHostEsxcfg(collectionRootFolder, moidHost);
                     zipWithStatistics(esxCfgXmlFile, zipFile, "timeToArchiveEsxcfgIntoZipOfSize_", fPerformanceStats);
                  } catch (IOException e) {
                     log.warn("Failed to clean sensitive data from {}. Skipping file.", esxCfgXmlFile, e);
                  } finally {
                     esxCfgXmlFile.delete();
                  }
               }
               
   
               String[] mf = esxManifests.manifests;
               // A null or empty manifest list means no support bundle is requested from this
               // host.
               if (null != mf && 0 < mf.length) {
                  File sbFolder = fl.getEsxSupportBundleWorkingFolder(workingFolderForHost);
                  File zipFile = fl.getRTUZipFileForHostBundle(collectionRootFolder, moidHost);
                  // Both a zip target and a tar.gz target are computed here;
                  // postProcessIfNecessaryAndMove fills only one of them, depending on whether
                  // file filters exist.
                  File tarGzFile = fl.getRTUFileForHostBundleWhenThereAreNoFileFilters(collectionRootFolder, moidHost);
                  collectBundleFromHostProcessIfNeeded(vcView, esx, esxVersion, mf, esxManifests, sbFolder, fPerformanceStats, zipFile, tarGzFile);
               } else {
                  log.info("Manifest is empty, so I'll not attempt downloading support bundle from {}", moidHost);
               }
            } catch (Exception e) {
               // Any failure in the steps above for this host ends up here, and the loop moves on
               // to the next host.
               log.error("Failed getting host version for " + moidHost + ". Continuing with next hosts (if any)", e);
            } finally {
               log.trace("Done working with {}.", moidHost);
            }
         }
         
         
         
         
      } catch (Exception e) {
         log.error("Failed collecting. Skipping VC {}", vcView, e);
         //Failed to get the host moref. Skipping vc.
      } finally {
         Exceptions.traceExiting(log);
      }
   }
   /**
    * Creates the destination's parent folder, times the zip, and appends the prefix followed by
    * the zip size in bytes and the elapsed milliseconds. For example, a 2048-byte esxcfg zip built
    * in 35 ms gives "timeToArchiveEsxcfgIntoZipOfSize_2048\t35".
    */
   private void zipWithStatistics(File fileOrFolderToZip, File destinationZipFile, String timeMetricPrefix, File fPerformanceStats) throws IOException {
      log.info(".... Zipping {} to file {}", fileOrFolderToZip.getAbsolutePath(), destinationZipFile.getAbsolutePath());
      destinationZipFile.getParentFile().mkdirs();
      final long start = System.currentTimeMillis();
      Zip.zip(fileOrFolderToZip, destinationZipFile, false);
      final long end = System.currentTimeMillis();
      log.info("DONE Zipping {} to file {}", fileOrFolderToZip.getAbsolutePath(), destinationZipFile.getAbsolutePath());

      String stats = timeMetricPrefix + destinationZipFile.length() + "\t" + (end-start);
      statsWriter.appendTextToFile(fPerformanceStats, stats);
   }

   /**
    * Reading the host summary is a remote call; any failure is only logged, because the UUID line
    * is informational and must not abort the host.
    */
   private void addEsxUuidToStats(HostSystem esx, File fPerformanceStats) {
      try {
         String uuid = esx.getSummary().hardware.uuid;
         statsWriter.appendTextToFile(fPerformanceStats, "uuid-of-" + esx._getRef().getValue() + "\t" + uuid);
      } catch (Exception e) {
         log.warn("Could not write esx uuid to the stats file " + fPerformanceStats + ". No problem. Continuing.", e);
      }
   }

   /**
    * Times the XML retrieval and records it per host, for example
    * "retrieveTimeForEsxCfg_host-12\t840".
    */
   private void collectEsxCfgXml(VcServerView vcView, HostSystem esx, File esxCfgXmlFile, File fPerformanceStats) {
      EsxCfgInfoCollector esxCfgInfoCollector = new EsxCfgInfoCollector(vcView, esx);

      final long start = System.currentTimeMillis();

      esxCfgInfoCollector.retrieveConfigXml(esxCfgXmlFile);

      final long end = System.currentTimeMillis();
      String stats = "retrieveTimeForEsxCfg_" + esx._getRef().getValue() + "\t" + (end-start);
      statsWriter.appendTextToFile(fPerformanceStats, stats);
   }

   /**
    * Builds a FileListFilter from the manifest entry, applies it in place to the extracted bundle
    * folder, and records "fileFilterExecutionMillis" with the elapsed time.
    */
   private void applyFileFilter(Esx esxManifests, File workingFolderForHost, File fPerformanceStats) {
      final long start = System.currentTimeMillis();
      DefaultSupportBundleFilter filter = new DefaultSupportBundleFilter();
      FileListFilter ff = new ManifestHelper().getFileListFilter(esxManifests);
      filter.applyFilter(ff, workingFolderForHost);
      final long end = System.currentTimeMillis();
      String stats = "fileFilterExecutionMillis\t" + (end-start);
      statsWriter.appendTextToFile(fPerformanceStats, stats);
   }
   
   /**
    * Downloads the bundle as esx.tar.gz inside the empty destination folder and post-processes it
    * only if the file exists afterwards. Errors are logged rather than thrown. The finally removes
    * any leftover bundle file and empties the extraction folder, so only the ready-to-upload
    * output remains.
    */
   private void collectBundleFromHostProcessIfNeeded(VcServerView vcView, HostSystem esx, ProductVersion esxVersion,
         String[] manifests, Esx esxManifests, File emptyDestinationFolder, File performanceStatsFile, File zipFile, File tarGzFile) {
      String moidHost = esx._getRef().getValue();
      File fBundle = null;
      boolean isBundleDownloaded = false;
      File folderToExtractTarGzBundleTo = emptyDestinationFolder;
      try {
         long start = System.currentTimeMillis();
         fBundle = new File(emptyDestinationFolder, "esx.tar.gz");
         log.info("Requesting support bundle from ESX {} with manifests {} to be written to {} ", moidHost, manifests, fBundle.getAbsolutePath());
         DownloadHelper dh = new DownloadHelper();
         isBundleDownloaded = dh.generateAndDownloadBundleDirectlyFromESX50orLater(vcView, esx, manifests, fBundle);
         long end = System.currentTimeMillis();
         // The key includes the version, not the host id, so two hosts on the same version produce
         // lines with the same key name.
         String stats = "collectionTimeForESX_" + esxVersion + "\t" + (end-start);
         statsWriter.appendTextToFile(performanceStatsFile, stats);
         // The assert is checked only when assertions are enabled; the branch below relies on the
         // file's presence, not on the returned flag.
         assert((null != fBundle && fBundle.isFile()) == isBundleDownloaded);
         if (null != fBundle && fBundle.isFile()) {
            log.info("Requesting support bundle from ESX {} completed successfully in {}ms", moidHost, (end-start));
            postProcessIfNecessaryAndMove(esxManifests, fBundle, folderToExtractTarGzBundleTo, zipFile, tarGzFile, performanceStatsFile);
         } else {
            log.warn("Bundle generation for {} and file {} did not succeed. Continuing with other hosts (if any).", moidHost, fBundle);
         }
      } catch (Exception e) {
         String msg = "Failed collecting support bundle for " + moidHost + ". Continuing with next hosts (if any).";
         log.error(msg, e);
      } finally {
         try {
            if (null != fBundle && fBundle.isFile()) {
               log.info("I'm done with {}, so I'm deleting it.", fBundle);
               fBundle.delete();
            }
         } catch (Exception e) {
            log.warn("Error deleting the downloaded esx bundle file (" + fBundle + "). No problem, continuing."
                  + " Some junk will be left on the file system, but it will be later deleted.", e);
         }
         // cleanDirectory empties the folder but keeps the folder itself.
         if (folderToExtractTarGzBundleTo.exists()) {
            try {
               FileUtils.cleanDirectory(folderToExtractTarGzBundleTo);
            } catch (IOException e) {
               log.warn("Error deleting contents of folder "+ folderToExtractTarGzBundleTo +". No problem, continuing."
                     + " Some junk will be left on the file system, but it will be later deleted.", e);
            }
         }
      }
   }   

   /** 
    * Extracts the tar.gz, applies the filter, and compresses.
    * @param esxManifests
    * @param fBundle
    * @param folderToExtractTarGzTo
    * @param zipFile
    * @param tarGzFile when there are no filters we move this file and we do not compress.
    * @param performanceStatsFile
    * @throws IOException
    */
   private void postProcessIfNecessaryAndMove(Esx esxManifests, File fBundle, File folderToExtractTarGzTo, File zipFile, File tarGzFile, File performanceStatsFile) throws IOException {
      // With no filters, commons-io moveFile renames the bundle to the tar.gz target and throws if
      // that target already exists. With filters, the bundle is extracted, filtered, and the whole
      // extraction folder is zipped to the zip target.
      FileListFilter ff = new ManifestHelper().getFileListFilter(esxManifests);
      boolean emptyFileFilters = ff.isEmpty();
      if (emptyFileFilters) {
         log.info("...  No file filters provided. Moving support bundle {} to {}", fBundle, tarGzFile);
         FileUtils.moveFile(fBundle, tarGzFile);
         log.info("DONE No file filters provided. Moving support bundle {} to {}", fBundle, tarGzFile);
      } else {
         log.info("Extracting support bundle {} to {} ...", fBundle, folderToExtractTarGzTo);
         // The size is read before extraction because extraction deletes the bundle. For example,
         // a 50000000-byte bundle extracted in 1200 ms logs
         // "untarungzTimeForBundleOfSize_50000000\t1200".
         long untarFileSize = fBundle.length();
         final long untarStart = System.currentTimeMillis();
         extractTarGzAndDeleteOriginal(fBundle, folderToExtractTarGzTo);
         final long untarEnd = System.currentTimeMillis();
         log.info("Extracting support bundle {} to {} DONE.", fBundle, folderToExtractTarGzTo);
         String untarStats = "untarungzTimeForBundleOfSize_" + untarFileSize + "\t"+ (untarEnd-untarStart);
         statsWriter.appendTextToFile(performanceStatsFile, untarStats);
         applyFileFilter(esxManifests, folderToExtractTarGzTo, performanceStatsFile);
         zipWithStatistics(folderToExtractTarGzTo, zipFile, "timeToArchiveBundleIntoZipOfSize_", performanceStatsFile);
      }
   }
}
