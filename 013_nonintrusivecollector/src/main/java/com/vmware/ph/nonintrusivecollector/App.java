/*
 * Runs one collection against a vCenter from the command line. Connection settings come from
 * system properties, each with a default, and feed a VcServerView that logs in with a user name
 * and password and uses a TRUST_ALL SSL configuration. The view is handed to TheCollector together
 * with a platform client builder, an instance id provider and a direct (no proxy) connection
 * provider. Collection output goes to a fixed working folder, while runtime properties and the
 * instance id live under a temporary path that is removed at the end.
 */
package com.vmware.ph.nonintrusivecollector;

import com.vmware.ph.common.SslTrustType;
import com.vmware.ph.common.settings.VimConnectionConfig;
import com.vmware.ph.common.vsphere.ConnectionConfig;
import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.nonintrusivecollector.config.InstanceIdProviderFromJsonFile;
import com.vmware.ph.nonintrusivecollector.config.PropertiesStore;
import com.vmware.ph.nonintrusivecollector.ph.PlatformClientBuilder;
import com.vmware.ph.nonintrusivecollector.ph.ProxySettingsProvider;

import java.io.File;
import java.net.URI;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class App {
   public static final Logger log = LoggerFactory.getLogger(App.class);

   public static void main(String[] args) throws Exception {
      // The vCenter URI is read from the vcenter.url system property; the empty list and the two
      // nulls are passed to ConnectionConfig as they are.
      final ConnectionConfig connectionConfig = new ConnectionConfig(new URI(System.getProperty("vcenter.url", "https://203.0.113.10:443/sdk")), new LinkedList<>(), null, null);
      VimConnectionConfig.Provider vimConfigProvider = new VimConnectionConfig.Provider() {
         @Override
         public VimConnectionConfig loadVimConnectionConfig() {
            VimConnectionConfig v = new VimConnectionConfig();
            // Copies a default VimConnectionConfig and sets the SSL trust type to TRUST_ALL.
            return new VimConnectionConfig(v, SslTrustType.TRUST_ALL);
         }
      };
      // Try-with-resources closes the view whether collection succeeds or throws; the user and
      // password come from vcenter.user and vcenter.password.
      try (VcServerView vcView = new VcServerView(connectionConfig, VcServerView.getTheVimVmodlVersionWeUse(), Credentials.passwordAuthn(System.getProperty("vcenter.user", "root"), System.getProperty("vcenter.password", "PASSWORD_PLACEHOLDER")), null, vimConfigProvider)) {
         File workingFolder = new File("/tmp/NICinVC");
         workingFolder.mkdirs();
         // createTempFile reserves a unique name, and deleting it frees that path so it can serve
         // as the parent of rt.properties and as the instance id provider's location.
         File f = File.createTempFile("nic", "vc");
         f.delete();
         try {
            PropertiesStore propertiesStore = new PropertiesStore(new File(f, "rt.properties"));

            InstanceIdProviderFromJsonFile instanceIdProvider = new InstanceIdProviderFromJsonFile(f);
            PlatformClientBuilder platformClientBuilder = new PlatformClientBuilder(propertiesStore);
            TheCollector c = new TheCollector(platformClientBuilder, instanceIdProvider, ProxySettingsProvider.DIRECT_CONN_PROVIDER);
            c.collect(vcView, workingFolder);
            System.out.println("--------------DONE--------------");
         } finally {
            // Runs even when collection throws, removing the temporary path and everything written
            // under it.
            FileUtils.deleteDirectory(f);
         }         
      }
   }
}
