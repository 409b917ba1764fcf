/*
 * Runs one collection pass for a VC view. It creates per-collection folders under the staging
 * directory and appends system facts to a stats file. It then fetches a manifest through the first
 * proxy option that connects, collects VC data (zipped) and ESX data, and tars and uploads
 * everything in the ready-to-upload folder using the same client that fetched the manifest. The
 * stats file is shared by every step and is moved into the upload folder just before upload, so
 * its timing lines travel in the bundle. VC and ESX failures are only logged, while a manifest
 * connection failure propagates to the caller.
 */
package com.vmware.ph.nonintrusivecollector;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.nonintrusivecollector.config.InstanceIdProvider;
import com.vmware.ph.nonintrusivecollector.manifest.Envelope;
import com.vmware.ph.nonintrusivecollector.manifest.ManifestHelper;
import com.vmware.ph.nonintrusivecollector.ph.PlatformClientBuilder;
import com.vmware.ph.nonintrusivecollector.ph.ProxySettingsProvider;
import com.vmware.ph.nonintrusivecollector.ph.ProxySettingsWithOrigin;
import com.vmware.ph.utils.compress.Tar;
import com.vmware.ph.utils.compress.Zip;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TheCollector implements PlatformAwareCollector {
  private static final Logger log = LoggerFactory.getLogger(TheCollector.class);

  private final EsxCollector esxCollector = new EsxCollector();
  private final VcCollector vcCollector = new VcCollector();
  private final PlatformClientBuilder phClientBuilder;
  private final ProxySettingsProvider phProxySettingsProvider;
  private final InstanceIdProvider instanceIdProvider;

  public TheCollector(final PlatformClientBuilder clientBuilder, final InstanceIdProvider instanceIdProvider, final ProxySettingsProvider phProxySettingsProvider) {
    this.phClientBuilder = clientBuilder;
    this.phProxySettingsProvider = phProxySettingsProvider;
    this.instanceIdProvider = instanceIdProvider;
  }

  /**
   * Do the work then throw an exception if something goes wrong.
   */
  @Override
  public void collect(final VcServerView vcView, final File stagingDirectory)
          throws IOException, PhClientConnectionException {
    // Checked only when assertions are enabled.
    assert stagingDirectory.isDirectory();
    @SuppressWarnings("checkstyle:Indentation")
    final FileLayout fl = new FileLayout();
    final File collectionRootFolder = fl.generateCollectionFolderName(stagingDirectory);
    final File readyToUploadFolder = fl.getReadyToUploadFolder(collectionRootFolder);

    // forceMkdir creates missing parent folders and does not fail when a folder already exists.
    FileUtils.forceMkdir(readyToUploadFolder);
    FileUtils.forceMkdir(collectionRootFolder);
    FileUtils.forceMkdir(fl.getWorkingFolderForCollection(collectionRootFolder));

    //
    // gather system statistics. Add it to the performance
    // collection data when done.
    //
    // Add a few special properties just so we have something in here even if nothing else works.
    //
    final VC55u2CollectorStatistics stats = new VC55u2CollectorStatistics();
    // System facts are written before any network work, so the stats file has content even if the
    // manifest fetch fails.
    final File statsFile = fl.getPerformanceStatsFile(collectionRootFolder);
    this.addSystemStats(stats, statsFile);

    try {
      //
      // get the instructions and the connected client.
      //
      final AtomicReference<PhClient> phClientRef = new AtomicReference<PhClient>();
      // On success, getManifests stores the client that fetched the manifest in phClientRef. If
      // every option failed it throws instead, so after a normal return the reference is set
      // whenever the provider gave at least one option.
      final Envelope manifestEnvelope = this.getManifests(this.instanceIdProvider.readInstanceId(),
              phClientRef,
              stats,
              statsFile);
      assert null != phClientRef.get();
      // The client is closed by try-with-resources after the upload, and also when the manifest is
      // null and nothing is collected.
      try (PhClient phClient = phClientRef.get()) {

        //
        // collect
        //
        if (null == manifestEnvelope) {
          // A null envelope skips both collections and the upload, so the stats file is not
          // uploaded; the working folder is still removed below.
          log.info("Received empty or invalid manifest. "
                  + "Per platform spec., this is interpreted as a "
                  + "request to skip this collection.");
        } else {
          // VC first
          try {
            log.info("....   Collecting VC data.");
            stats.appendTextToFile(statsFile, "vcCollectionStart\t"
                    + System.currentTimeMillis());

            // VC data gets its own working folder, which is zipped as vc.zip into the upload
            // folder only if collect returns without throwing.
            final File workingFolderForThisVc = fl.getWorkingFolderForThisVc(collectionRootFolder);
            this.vcCollector.collect(vcView, manifestEnvelope.vcManifest, workingFolderForThisVc);
            log.info("....   Collecting VC data completed successfully.");

            this.zipVcDataToTheUploadFolder(workingFolderForThisVc, readyToUploadFolder);
          } catch (final Exception ex) {
            // Catching Exception here lets ESX collection run even when VC collection fails.
            log.error("Failed Collecting VC data.", ex);
          } finally {
            // End markers are written in finally, so a failed step still records its duration in
            // the stats file.
            stats.appendTextToFile(statsFile, "vcCollectionEnd\t"
                    + System.currentTimeMillis());
            log.info("DONE   Collecting VC data.");
          }

          // now the ESXs
          try {
            log.info("....    Collecting ESX data.");

            stats.appendTextToFile(statsFile, "esxAllCollectionStart\t"
                    + System.currentTimeMillis());
            // The ESX collector receives the whole envelope and the collection root, whereas the
            // VC collector gets only the VC part and one folder.
            this.esxCollector.collectFromAllHosts(vcView,
                    manifestEnvelope,
                    collectionRootFolder);
            log.info("Success Collecting ESX data.");
          } catch (final Exception ex) {
            log.error("Failed  Collecting ESX  data.", ex);
          } finally {
            stats.appendTextToFile(statsFile, "esxAllCollectionEnd\t"
                    + System.currentTimeMillis());
            log.info("DONE    Collecting ESX data.");
          }

          //
          // now go on an upload the results of both collections,
          // the ESX stats and the VC stats
          //

          FileUtils.moveFileToDirectory(statsFile, readyToUploadFolder, true);
          // Runs after the stats file is moved, so the bundle includes the final timing lines.
          this.tarAndUploadFilesIn(readyToUploadFolder, phClient);
        }
      }
    } finally {
      //
      // remove the working folder for this collection.
      //
      FileUtils.deleteQuietly(fl.getWorkingFolderForCollection(collectionRootFolder));
    }
  }

  /**
   * Each line is a tab-separated key and value. A failed write is logged inside appendTextToFile
   * and never stops collection.
   */
  private void addSystemStats(final VC55u2CollectorStatistics stats, final File statsFile) {
    stats.appendTextToFile(statsFile, "machineTimeAndTimeZone\t"
            + System.currentTimeMillis()
            + "\t"
            + new Date());

    stats.appendTextToFile(statsFile, ""
            + "JvmUpTime\t"
            + ManagementFactory.getRuntimeMXBean().getUptime());

    stats.appendTextToFile(statsFile, ""
            + "os.name\t"
            + System.getProperty("os.name"));

    stats.appendTextToFile(statsFile, ""
            + "os.arch\t"
            + System.getProperty("os.arch"));

    stats.appendTextToFile(statsFile, ""
            + "os.version\t"
            + System.getProperty("os.version"));

    stats.appendTextToFile(statsFile, ""
            + "java.vm.version\t"
            + System.getProperty("java.vm.version"));

    stats.appendTextToFile(statsFile, ""
            + "java.vm.vendor\t"
            + System.getProperty("java.vm.vendor"));

    stats.appendTextToFile(statsFile, ""
            + "user.language\t"
            + System.getProperty("user.language"));
  }

  private void zipVcDataToTheUploadFolder(final File workingFolderForThisVc,
          final File readyToUploadFolder)
          throws IOException {
    Zip.zip(workingFolderForThisVc, new File(readyToUploadFolder, "vc.zip"), false);
  }

  /**
   * Fetches the manifest, trying each proxy option in turn. The client which succeeded is
   * stored in phClientRef.
   *
   * @return the deserialized manifest.
   * @throws PhClientConnectionException
   */
  private Envelope getManifests(final String instanceId,
          final AtomicReference<PhClient> phClientRef,
          final VC55u2CollectorStatistics stats,
          final File statsFile) throws PhClientConnectionException {
    // Stays null until some option succeeds; together with firstException it decides whether to
    // throw after the loop.
    String strManifest = null;

    // Remembers the first exception and rethrows it if no option works.
    Exception firstException = null;

    // get manifest
    final Collection<ProxySettingsWithOrigin> proxySettingsOptions = this.phProxySettingsProvider.getOptions();
    // Options are recorded before any connection attempt, so the stats show what was detected even
    // if every attempt fails.
    this.addProxySourcesToStats(proxySettingsOptions, stats, statsFile);
    // The provider is expected to return at least one option
    assert !proxySettingsOptions.isEmpty();
    // Options are tried in the provider's order, and the first successful fetch breaks out of the
    // loop.
    for (final ProxySettingsWithOrigin proxySettings : proxySettingsOptions) {
      final PhClient client = this.phClientBuilder.buildClient(proxySettings);
      // A null option stands for a direct connection and is still passed to buildClient.
      final String proxySettingsStr = proxySettings != null
              ? proxySettings.toString()
              : "<direct connection>";

      log.debug("Connecting to VMware using proxy configuration " + proxySettingsStr);
      try {
        strManifest = client.getManifest("com.vmware.ph.vc55u2.nonintrusive", instanceId);
        assert null != strManifest;
        // Only the succeeding client is kept; each failed client is closed in the catch block, so
        // at most one client stays open.
        phClientRef.set(client);
        stats.appendTextToFile(statsFile, "proxySourceInUse\t"
                + (proxySettings != null ? proxySettings.getOrigin() : "<direct>"));
        break;
      } catch (PhClientException | PhClientConnectionException e) {
        log.warn("Could connect to VMware using proxy configuration "
                + proxySettingsStr
                + ". Trying next option if any.",
                e);
        this.closeQuietly(client);

        // Only the first failure is kept. For example, if option A fails with PhClientException
        // and option B with a connection error, the thrown exception wraps A's.
        if (firstException == null) {
          firstException = e;
        }
      }
    }
    // Both conditions are needed, because an earlier failure is ignored once a later option has
    // succeeded.
    if (firstException != null
            && strManifest == null) {
      // Wrapping non-connection failures lets the method declare a single checked exception type.
      if (firstException instanceof PhClientConnectionException) {
        throw (PhClientConnectionException) firstException;
      } else {
        throw new PhClientConnectionException(firstException);
      }
    }
    assert null != strManifest;

    final ManifestHelper mh = new ManifestHelper();
    return mh.deserializeManifest(strManifest);
  }

  private static void addProxySourcesToStats(
          final Collection<ProxySettingsWithOrigin> proxySettingsOptions,
          final VC55u2CollectorStatistics stats, final File statsFile) {
    // LinkedHashSet keeps the provider's order and drops repeated origins. Null (direct) options
    // are skipped, and the set's string form, for example "[a, b]", is written.
    final Collection<String> sources = new LinkedHashSet<String>();
    for (final ProxySettingsWithOrigin settings : proxySettingsOptions) {
      if (settings != null) {
        sources.add(settings.getOrigin());
      }
    }
    stats.appendTextToFile(statsFile, "detectedProxySources\t" + sources);
  }

  private void tarAndUploadFilesIn(final File workingFolder, final PhClient client) {
    // A null extension filter with recursion on lists every file at any depth.
    final Collection<File> listFiles = FileUtils.listFiles(workingFolder, null, true);
    // Returns before a tar is created, so there is nothing to delete.
    if (listFiles.isEmpty()) {
      log.warn("There's nothing to upload. Moving on ...");
      return;
    }

    final Tar tar = new Tar(listFiles);

    // The tar is a sibling path with a .tar suffix, outside the folder being bundled.
    final File destination = new File(workingFolder.getAbsolutePath() + ".tar");

    try {
      tar.createBundle(destination);
      final long now = System.currentTimeMillis();
      final String instanceId = this.instanceIdProvider.readInstanceId();
      // The current time in milliseconds, as a string, accompanies the bundle; the instance id is
      // read again here rather than passed in.
      final Future<?> fUpload = client.upload("com.vmware.ph.vc55u2.nonintrusive", instanceId, "" + now, destination);

      log.info("Upload started.");
      // Blocks until the upload finishes, and any failure it reports is caught below.
      fUpload.get();
      log.info("Upload complete.");
    } catch (final Exception e) {
      // Upload errors are only logged, so collect still returns normally and the working folder
      // cleanup runs.
      log.error("Upload failed. "
              + "This collection will not reach VMware. ", e);
    } finally {
      log.debug("Deleting the file which was supposed to be uploaded:{}.",
              destination.getAbsolutePath());
      // The tar is deleted whether or not the upload succeeded, and the boolean result is ignored.
      destination.delete();
    }
  }

  /**
   * Used for clients whose manifest fetch failed, so a close error cannot replace the original
   * failure.
   */
  private void closeQuietly(final AutoCloseable client) {
    try {
      client.close();
    } catch (final Exception ex) {
      log.warn("Ignoring error while trying to dispose of platform client.", ex);
    }
  }
}
