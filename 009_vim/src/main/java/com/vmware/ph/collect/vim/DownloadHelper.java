/*
 * Generates a support bundle on an ESX host and downloads it to a file in one call, reporting the
 * outcome as a boolean instead of throwing.
 */
package com.vmware.ph.collect.vim;

import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.vim.binding.vim.HostSystem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelper {
	static final Logger log = LoggerFactory.getLogger("ph.collect." + DownloadHelper.class.getSimpleName());

	public boolean generateAndDownloadBundleDirectlyFromESX50orLater(VcServerView vcView, HostSystem esx,
			String[] manifest, File destFile) {

		EsxBundlesExtractor extractor = new EsxBundlesExtractor(vcView, esx);

		EsxBundlesExtractor.SupportBundleAccessInfo bundleInfo = extractor.generateSupportBundle(manifest);
		if (null != bundleInfo) {
			// bundle generated, ask to download it:
			try {
				// A failed download throws IOException, and deletion of the possibly partial
				// destFile is then attempted before false is returned.
				extractor.downloadSupportBundle(bundleInfo, destFile);
				return true;
			} catch (IOException e) {
				log.error("Could not collect bundle from host " + esx + ". Deleting partially downloaded file "
						+ "(if present). Returning null instead of a bundle file.", e);

				destFile.delete();
				return false;
			}

		} else {
			log.warn("Cannot deliver ESX bundle, because we cannot generate "
					+ EsxBundlesExtractor.SupportBundleAccessInfo.class.getSimpleName() + " for host " + esx + ", "
					+ "hence we cannot tell ESX to generate a bundle. Returning null instead of a bundle file."
					+ "The manifest provided for "
					+ EsxBundlesExtractor.SupportBundleAccessInfo.class.getSimpleName()
					+ " generation was " + Arrays.toString(manifest));

			// Reached when every manifest was filtered out or when the ticket request failed on
			// all host addresses.
			return false;
		}
	}
}
