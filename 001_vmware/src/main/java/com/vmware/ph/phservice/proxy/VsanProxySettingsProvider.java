/*
 * Reads proxy settings from an INI-style config file. getProxySettings resolves the file path for
 * the current OS, loadProxySettingsFromConfigFile opens it as UTF-8, the reader method parses it
 * into an INIConfiguration, and the last method pulls host, port, user and password from the
 * PhoneHome section. An unresolved path, an IOException, a blank host or port, and a non-numeric
 * port all end in null rather than an exception.
 */
package com.vmware.ph.phservice.proxy;

import com.vmware.ph.client.api.util.Util;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VsanProxySettingsProvider implements ProxySettingsProvider {

   private static final Log _log = LogFactory.getLog(VsanProxySettingsProvider.class);

   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connConfig) {

      // Retrieve the VSAN config file path:
      String vsanCfgFilePath = getVsanConfigFilePath();

      // This is null only on Windows when VMWARE_CFG_DIR is blank.
      if (vsanCfgFilePath == null) {
         _log.warn("Unable to locate VSAN config file!");
         return null;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("Reading VSAN config file from following location: " + vsanCfgFilePath);
      }

      // Load the proxy settings from the config file:
      final ProxySettings proxySettings = loadProxySettingsFromConfigFile(vsanCfgFilePath);

      if (proxySettings == null) {
         if (_log.isDebugEnabled()) {
            _log.debug("No VSAN proxy settings found!");
         }
      } else {
         if (_log.isDebugEnabled()) {
            _log.debug("Found VSAN proxy settings: " + proxySettings);
         }
      }

      return proxySettings;
   }

   /**
    * On Windows the directory is VMWARE_CFG_DIR joined with vsan-health, and it is null when
    * Util.isBlank reports that variable as blank. On other systems it is the fixed
    * /etc/vmware-vsan-health. config.conf is then appended, giving for example
    * /etc/vmware-vsan-health/config.conf.
    */
   static final String getVsanConfigFilePath() {
      // Get the VSAN cfg file path:

      String configDirPath = null;

      final boolean isOsWindows = SystemUtils.IS_OS_WINDOWS;
      if (isOsWindows) {
         final String cisCfgDir = System.getenv("VMWARE_CFG_DIR");
         if (!Util.isBlank(cisCfgDir)) {
            configDirPath = Paths.get(cisCfgDir, "vsan-health").toString();
         } else {
            _log.warn("Missing VMWARE_CFG_DIR environment variable!");
         }
      } else {
         configDirPath = "/etc/vmware-vsan-health";
      }

      String vsanCfgFilePath = null;
      if (configDirPath != null) {
         vsanCfgFilePath = Paths.get(configDirPath, "config.conf").toString();
      }

      return vsanCfgFilePath;
   }

   static final ProxySettings loadProxySettingsFromConfigFile(String configFilePath) {
      ProxySettings proxySettings = null;
      // A missing file raises FileNotFoundException, which is an IOException, so it is logged like
      // a parse-time IOException and turns into null. Try-with-resources closes the stream either
      // way.
      try (Reader reader = new InputStreamReader(
            new FileInputStream(new File(configFilePath)), StandardCharsets.UTF_8)) {
         proxySettings = loadProxySettingsFromConfigFileReader(reader);
      } catch (IOException e) {
         _log.warn("Unable to load vsan proxy settings!");
      }
      return proxySettings;
   }

   static final ProxySettings loadProxySettingsFromConfigFileReader(Reader reader) throws IOException {
      final INIConfiguration iniConfiguration = new INIConfiguration();
      iniConfiguration.load(reader);

      return loadProxySettingsFromINIConfiguration(iniConfiguration);
   }

   /**
    * Host and port are required; user and password are passed through as read, possibly null. The
    * port must parse as a decimal int: "8080" gives 8080, while "80a" logs a warning and yields
    * null.
    */
   static final ProxySettings loadProxySettingsFromINIConfiguration(INIConfiguration iniConfiguration) {
      // extract the proxy settings:
      final String proxyHost = iniConfiguration.getValue("PhoneHome", "proxyHost");
      final String proxyPort = iniConfiguration.getValue("PhoneHome", "proxyPort");
      final String proxyUser = iniConfiguration.getValue("PhoneHome", "proxyUser");
      final String proxyPassword = iniConfiguration.getValue("PhoneHome", "proxyPassword");

      if (Util.isBlank(proxyHost) || Util.isBlank(proxyPort)) {
         // host and port are mandatory for proxy settings
         return null;
      }

      int port = 0;
      try {
         port = Integer.parseInt(proxyPort);
      } catch (NumberFormatException e) {
         _log.warn("Incorrect port specified in vsan proxy settings: " + proxyPort + "!");
         return null;
      }

      return new ProxySettings(proxyHost, port, proxyUser, proxyPassword);
   }
}
