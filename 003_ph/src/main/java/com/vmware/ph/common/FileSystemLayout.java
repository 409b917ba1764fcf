/*
 * Maps each file and folder the program uses to a concrete path, through two shared layouts: one
 * rooted at fixed system folders and one rooted under the system temp directory for tests.
 * AbstractLayout derives all of its paths from just two roots: getPhFolder for settings, keys and
 * state, and getPhStorageFolder for downloads and upload staging. A subclass therefore moves that
 * whole tree by overriding those two, and supplies the logs and sr-service paths itself. The path
 * getters only build File objects and create nothing on disk.
 */
package com.vmware.ph.common;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.utils.Exceptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout information about the standard locations of data and controls on the
 * target system file system.
 */
public interface FileSystemLayout {

	/**
	 * Shared instance built once when the interface is initialized; every caller gets the same
	 * object.
	 */
	static public final FileSystemLayout virtualApplianceLayout = new VALayout();

	/**
	 * Test instance whose root is fixed when TempFolderLayout is initialized, so all users share
	 * one temp tree.
	 */
	static public final FileSystemLayout testLayout = new TempFolderLayout();

	static abstract class AbstractLayout implements FileSystemLayout {

		@Override
		public String formatDate(long millisSinceEpoch) {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. The
			// pattern keeps minutes but drops seconds, so two times within the same GMT minute
			// give the same string.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm");
			// Fixed to GMT so the result does not depend on the host time zone.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = new Date(millisSinceEpoch);
			return dateFormat.format(date);
		}

		abstract File getPhFolder();

		abstract File getPhStorageFolder();

		@Override
		public File getSettingsFolder() {
			return new File(getPhFolder(), "settings");
		}

		public File getUserSettingsFolder() {
			return new File(getSettingsFolder(), "user");
		}

		public File getProgramSettingsFolder() {
			return new File(getSettingsFolder(), "program");
		}

		@Override
		public File getKeystoresFolder() {
			return new File(getPhFolder(), "keys");
		}

		@Override
		public File getSolutionIdKeyStore() {
			return new File(getKeystoresFolder(), "solution-id.jks");
		}

		@Override
		public File getServerIdKeyStore() {
			return new File(getKeystoresFolder(), "server-id.jks");
		}

		@Override
		public File getDownloadFolder() {
			return new File(getPhStorageFolder(), "download");
		}

		@Override
		public File getAppendedPHLogsFolder() {
			return new File(getDownloadFolder(), "logs");
		}

		@Override
		public File getAppendedMetaDataFolder() {
			return new File(getDownloadFolder(), "meta");
		}

		public File getCollectionIdDownloadFolder(String collectionId) {
			return new File(getDownloadFolder(), collectionId);
		}

		@Override
		public File getBundleName(String collectionId,
				String bundleType,
				String bundleId,
				String fileExtension) {
			// Nests as download/collectionId/bundleType/bundleId.extension under the storage root;
			// for example, collection "c1", type "t", id "b" and extension "zip" give
			// download/c1/t/b.zip.
			return new File(new File(
					getCollectionIdDownloadFolder(collectionId), bundleType),
					bundleId + "." + fileExtension);
		}

		@Override
		public File getNextUploadFolder() {
			return new File(getPhStorageFolder(), "next_upload");
		}

		@Override
		public File getNextUploadMetaFolder() {
			return new File(getNextUploadFolder(), "meta");
		}

		@Override
		public File getNextUploadLogsFolder() {
			return new File(getNextUploadFolder(), "logs");
		}

		public File getNextUploadPackageAndEncryptFolder() {
			// Appends to the absolute path rather than nesting, so the result is a sibling folder
			// named next_upload_encr beside next_upload, not a folder inside it.
			return new File(getNextUploadFolder().getAbsolutePath() + "_encr");
		}

		@Override
		public File getStateFolder() {
			return new File(getPhFolder(), "state");
		}

	}

	static class VALayout extends AbstractLayout {
		private static Logger log = LoggerFactory.getLogger(VALayout.class);

		@SuppressWarnings("unused")
		private boolean isWindows() {
			String os = System.getProperty("os.name");
			return os.startsWith("Windows");
		}

		@Override
		File getPhFolder() {
			return new File("/etc/vmware-phonehome");
		}

		@Override
		File getPhStorageFolder() {
			return new File("/storage");
		}

		private String getPropertyFromResource(String propResourcePath,
				String propName, String defaultValue) {
			Properties prop = new Properties();
			try {
				// Each call reloads the resource from the classpath; nothing is cached between
				// calls.
				try (InputStream in = getClass().getResourceAsStream(propResourcePath)) {
					prop.load(in);
				}
			} catch (IOException e) {
				final String message = "Error properties reading from "
						+ propResourcePath
						+ ". Check if is correctly located and present on the classpath.";
				Exceptions.logAsErrorAndThrow(log, message, new Bug(message, e));
			}
			// The default applies when the resource loads but does not contain the property.
			return prop.getProperty(propName, defaultValue);
		}

		@Override
		public File getLogsFolder() {
			// Fallback is logs under the ph folder, used when ph.logdir is absent from
			// /log-location.properties.
			String defLogsFolder = new File(getPhFolder(), "logs")
					.getAbsolutePath();
			return new File(getPropertyFromResource("/log-location.properties",
					"ph.logdir", defLogsFolder));
		}

		@Override
		public File getSrServiceCodeFolder() {
			return new File("/usr/lib/vmware-phonehome/sr-service");
		}

		@Override
		public File getSrServiceStorageFolder() {
			return new File("/storage/supportassistant");
		}
	}

	static class TempFolderLayout extends AbstractLayout {
		private final static Logger log = LoggerFactory
				.getLogger(TempFolderLayout.class);

		public static File getTempFolder() {
			File res = null;

			try {
				// Creates and then deletes a probe file only to learn where the system puts temp
				// files.
				File temp = File.createTempFile("probe", "folder");
				res = temp.getParentFile();
				temp.delete();
			} catch (IOException e) {
				log.error("Failed creating temp file.");
			}

			// Null on failure. The phFolder initializer then passes null as parent, which
			// java.io.File treats as no parent, giving the relative path phone-home2.0 in the
			// working directory.
			return res;
		}

		/**
		 * Static, so it is computed once per class load and shared by every TempFolderLayout
		 * instance.
		 */
		private static File phFolder = new File(getTempFolder(),
				"phone-home2.0");

		@Override
		File getPhFolder() {
			return phFolder;
		}

		@Override
		File getPhStorageFolder() {
			// Storage and settings share one root here, so downloads and upload staging live
			// inside the ph folder.
			return getPhFolder();
		}

		@Override
		public File getLogsFolder() {
			return new File(getPhFolder(), "logs");
		}

		public FileSystemLayout clean() throws IOException {
			File bundleDownloadFolder = getDownloadFolder();
			// The exists checks are needed because FileUtils.cleanDirectory throws when the folder
			// is missing. Cleaning empties the contents but keeps the folders themselves.
			if (bundleDownloadFolder.exists()) {
				FileUtils.cleanDirectory(getDownloadFolder());
			}
			File phFolder = getPhFolder();
			if (phFolder.exists()) {
				FileUtils.cleanDirectory(phFolder);
			}
			// Returns this so a test can clean the layout and use it in one expression.
			return this;
		}

		@Override
		public File getSrServiceCodeFolder() {
			String location = System.getProperty("ph.srServiceWarDir", null);
			// Null when the system property is unset or empty, so callers must handle a missing
			// code folder in tests.
			return location != null && !location.isEmpty() ? new File(location) : null;
		}

		@Override
		public File getSrServiceStorageFolder() {
			return new File(getPhStorageFolder(), "sr-service-storage");
		}
	}

	File getSettingsFolder();

	File getUserSettingsFolder();

	File getProgramSettingsFolder();

	File getKeystoresFolder();

	File getStateFolder();

	File getSolutionIdKeyStore();

	File getServerIdKeyStore();

	File getDownloadFolder();

	File getAppendedPHLogsFolder();

	File getAppendedMetaDataFolder();

	File getCollectionIdDownloadFolder(String collectionId);

	File getBundleName(String collectionId,
			String bundleType,
			String bundleId,
			String fileExtension);

	File getLogsFolder();

	File getNextUploadFolder();

	File getNextUploadMetaFolder();

	File getNextUploadLogsFolder();

	File getNextUploadPackageAndEncryptFolder();

	File getSrServiceCodeFolder();

	File getSrServiceStorageFolder();

	public String formatDate(long millisSinceEpoch);
}
