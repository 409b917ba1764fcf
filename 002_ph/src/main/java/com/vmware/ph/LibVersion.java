/*
 * Reports the library's build version as "major.minor.revision", read from a properties resource
 * on the classpath, or "DEV" when that resource is missing, unreadable or still holds unfilled
 * placeholders. getFullVersion caches the first result in a volatile field.
 * loadFullVersion(String) finds the resource and passes the stream to the private overload, which
 * parses it, builds the string and closes the stream. Failures are logged as warnings and never
 * thrown.
 */
package com.vmware.ph;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for retrieving the internal version of the API. The version is built from Maven into the version.properties file
 * in the resources and could be accessed through this class at runtime.
 */
public class LibVersion {

	private static final Logger log = LoggerFactory.getLogger(LibVersion.class);

	/**
	 * The lib version sent with phone home API calls.
	 */
	public static final int VERSION = 1;

	/**
	 * Fallback value returned on every failure path; package-private so callers in the same
	 * package can compare against it.
	 */
	static final String DEFAULT_DEV_VERSION = "DEV";

	/**
	 * Appended to each warning so the log shows which version string will be reported instead.
	 */
	private static final String DEFAULT_VERSION_USED_MSG = "The version string will be reported as " + DEFAULT_DEV_VERSION;

	// Lazy loaded
	private static volatile String fullVersion; // NOPMD

	public static final String getFullVersion() {
		// The loaders never return null, so once this is set later calls skip loading.
		if (fullVersion == null) {
			fullVersion = loadFullVersion("/version.properties");
		}
		return fullVersion;
	}

	static String loadFullVersion(final String versionResourcePath) {
		String result = DEFAULT_DEV_VERSION;
		// A leading slash resolves from the classpath root rather than from this class's package;
		// null means the resource was not found.
		InputStream versionResourceStream = LibVersion.class.getResourceAsStream(versionResourcePath);
		if (versionResourceStream != null) {
			result = loadFullVersion(versionResourceStream);
		}
		else {
			log.warn("API version cannot be loaded from /version.properties because the resource is missing. Check your app packaging " +
					"script. " + DEFAULT_VERSION_USED_MSG);
		}
		return result;
	}

	private static String loadFullVersion(final InputStream versionResourceStream) {
		String result = DEFAULT_DEV_VERSION;
		try {
			Properties versionProperties = new Properties();
			versionProperties.load(versionResourceStream);
			// A key absent from the file yields null, which the concatenation below prints as
			// "null".
			String apiVersionMajor = (String)versionProperties.get("api.version.major");
			String apiVersionMinor = (String)versionProperties.get("api.version.minor");
			String apiVersionRevision = (String)versionProperties.get("api.version.revision");
			// The literal placeholder means the file was packaged without build-time substitution;
			// only the major key is checked.
			if ("${api.version.major}".equals(apiVersionMajor)) {
				log.warn("API version cannot be loaded from version.properties because the actual values have not been set. That " +
						"indicates a dev environment which is cleaned/rebuilt through the IDE and not through Maven. " +
						DEFAULT_VERSION_USED_MSG + " (single component instead of the three-component version 2.5.89173). " +
						"If you need full version, you should rebuild through Maven.");
			}
			else {
				// For example, 2, 5 and 89173 give "2.5.89173".
				result = apiVersionMajor + "." + apiVersionMinor + "." + apiVersionRevision;
			}
		}
		catch (IOException e) {
			log.warn("API version cannot be loaded from /version.properties because the resource cannot be read. " +
					DEFAULT_VERSION_USED_MSG + "'. Check the underlying exception.", e);
		}
		finally {
			// Runs on every path, including after a read failure; a close error is logged at debug
			// level and leaves the result unchanged.
			try {
				versionResourceStream.close();
			}
			catch (IOException e) {
				log.debug("Ignoring error while closing version.properties resource stream.", e);
			}
		}
		return result;
	}
}
