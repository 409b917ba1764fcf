package com.vmware.ph.collect.vim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.common.MoRef;
import com.vmware.ph.common.settings.VimConnectionConfig;
import com.vmware.ph.common.vsphere.ConnectionConfig;
import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.ph.common.vsphere.impl.VcServerViewFactory;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.dataset.FileListFilter;
import com.vmware.ph.dataset.ProductVersion;
import com.vmware.ph.utils.compress.UnGzip;
import com.vmware.ph.utils.compress.UnTar;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import stubs.vcenter.EsxHosts;

/** ESX collection against the vCenter stand-in and its ESX endpoints, with an inventory that the test writes. */
class EsxCollectionTest {

   static EsxHosts esxHosts;
   static VcServerView view;
   static HostSystem esx1;
   static HostSystem esx2;
   static HostSystem esx3;

   /** A key and self-signed certificate made by keytool, as PEM: {certificate, private key}. */
   static String[] keyAndCertificate(File tmp, String name) throws Exception {
      File store = new File(tmp, name + ".p12");
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "h",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name).inheritIO().start();
      assertEquals(0, keytool.waitFor());
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store)) {
         keys.load(in, "changeit".toCharArray());
      }
      Base64.Encoder base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
      return new String[] {
            "-----BEGIN CERTIFICATE-----\n" + base64.encodeToString(keys.getCertificate("h").getEncoded()) + "\n-----END CERTIFICATE-----\n",
            "-----BEGIN PRIVATE KEY-----\n" + base64.encodeToString(keys.getKey("h", "changeit".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n" };
   }

   static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   static String json(String text) {
      return "\"" + text.replace("\n", "\\n") + "\"";
   }

   @BeforeAll
   static void start(@TempDir File tmp) throws Exception {
      String[] one = keyAndCertificate(tmp, "esx1");
      String[] other = keyAndCertificate(tmp, "other");
      int port1 = freePort();
      int port3 = freePort();
      String inventory = "{\"url\":\"https://127.0.0.1/sdk\",\"about\":{\"version\":\"7.0.3\"},"
            + "\"users\":[{\"name\":\"admin\",\"password\":\"secret\"}],\"datacenters\":[{\"name\":\"dc\",\"hosts\":["
            + "{\"name\":\"esx1\",\"certificate\":" + json(one[0]) + ",\"privateKey\":" + json(one[1]) + ","
            + "\"config\":{\"product\":{\"version\":\"7.0.3\"}},\"summary\":{\"config\":{\"sslThumbprint\":\"AA:01\"}},"
            + "\"nics\":[{\"key\":\"vmk0\",\"ip\":\"127.0.0.1:" + port1 + "\"},{\"key\":\"vmk1\",\"ip\":\"10.0.0.9\"}],"
            + "\"managementNics\":[\"vmk0\"],\"hardwareUuid\":\"uuid-esx1\",\"password\":\"hidden\","
            + "\"files\":{\"etc/hosts\":\"127.0.0.1 localhost\",\"var/log/vmkernel.log\":\"boot\",\"var/log/hostd.log\":\"started\"}},"
            + "{\"name\":\"esx2\",\"config\":{\"product\":{\"version\":\"4.1.0\"}}},"
            // esx3 serves one key but the inventory (and so the client) trusts another certificate
            + "{\"name\":\"esx3\",\"certificate\":" + json(other[0]) + ",\"privateKey\":" + json(one[1]) + ","
            + "\"config\":{\"product\":{\"version\":\"6.7.0\"}},\"nics\":[{\"key\":\"vmk0\",\"ip\":\"127.0.0.1:" + port3 + "\"}],"
            + "\"managementNics\":[\"vmk0\"]}]}]}";
      File file = new File(tmp, "inventory.json");
      Files.write(file.toPath(), inventory.getBytes(StandardCharsets.UTF_8));
      System.setProperty("vcenter.inventory", file.getPath());
      esxHosts = EsxHosts.start();
      view = new VcServerViewFactory(VimConnectionConfig::new).createVcView(new ConnectionConfig(
            URI.create("https://127.0.0.1/sdk"), null, null, null), VcServerView.getTheVimVmodlVersionWeUse(),
            Credentials.passwordAuthn("admin", "secret"), "en");
      ManagedObjectReference[] hosts = InventoryScanner.retrieveAllHosts(view);
      assertEquals(3, hosts.length);
      esx1 = view.createStub(HostSystem.class, hosts[0]);
      esx2 = view.createStub(HostSystem.class, hosts[1]);
      esx3 = view.createStub(HostSystem.class, hosts[2]);
   }

   @AfterAll
   static void stop() {
      view.stop();
      esxHosts.close();
      System.clearProperty("vcenter.inventory");
   }

   @Test
   void scansHostsNicsVersionsAndThumbprints() throws Exception {
      assertEquals("esx1", InventoryScanner.getHostName(view, esx1._getRef().getValue()));
      assertEquals("127.0.0.1", InventoryScanner.getHostManagementInterfaces(esx1, view)[0].getSpec().getIp()
            .getIpAddress().split(":")[0]);
      assertEquals(1, InventoryScanner.getHostManagementInterfaces(esx1, view).length);
      assertNull(InventoryScanner.getHostManagementInterfaces(esx2, view));
      assertEquals(new ProductVersion("7.0.3"), InventoryScanner.getHostVersion(esx1));
      assertTrue(InventoryScanner.isHostSupported(esx1));
      assertFalse(InventoryScanner.isHostSupported(esx2));
      assertEquals("AA:01", InventoryScanner.extractHostSslThumbprint(esx1));
      assertEquals(new MoRef(HostSystem.class, esx1._getRef().getValue()), esx1._getRef());
   }

   @Test
   void downloadsTheConfigXmlFromTheHostItTrusts(@TempDir File tmp) throws Exception {
      File xml = new File(tmp, "esxcfg-info.xml");
      new EsxCfgInfoCollector(view, esx1).retrieveConfigXml(xml);
      String content = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
      assertTrue(content.contains("<name>esx1</name>"), content);
      assertTrue(content.contains("<hardwareUuid>uuid-esx1</hardwareUuid>"), content);

      File refused = new File(tmp, "esx3.xml");
      new EsxCfgInfoCollector(view, esx3).retrieveConfigXml(refused);
      assertFalse(refused.exists());

      File expired = new File(tmp, "expired.xml");
      assertThrows(IOException.class, () -> new EsxCfgInfoCollector(view, esx1).downloadSupportData(
            esx1Url("/cgi-bin/esxcfg-info.cgi?xml"), new SessionManager.GenericServiceTicket("expired"), expired));
      assertFalse(expired.exists());
      File noNic = new File(tmp, "esx2.xml");
      new EsxCfgInfoCollector(view, esx2).retrieveConfigXml(noNic);
      assertFalse(noNic.exists());
   }

   static String esx1Url(String path) {
      return "https://" + InventoryScanner.getHostManagementInterfaces(esx1, view)[0].getSpec().getIp().getIpAddress() + path;
   }

   @Test
   void generatesDownloadsAndFiltersTheSupportBundle(@TempDir File tmp) throws Exception {
      File bundle = new File(tmp, "esx.tar.gz");
      assertTrue(new DownloadHelper().generateAndDownloadBundleDirectlyFromESX50orLater(view, esx1,
            new String[] { "System:Base", "Logs:System" }, bundle));
      File tar = new File(tmp, "esx.tar");
      new UnGzip(bundle).extractToFolder(tar);
      File extracted = new File(tmp, "extracted");
      extracted.mkdirs();
      new UnTar(tar).extractToFolder(extracted);
      assertArrayEquals("boot".getBytes(StandardCharsets.UTF_8),
            Files.readAllBytes(new File(extracted, "var/log/vmkernel.log").toPath()));

      new DefaultSupportBundleFilter().applyFilter(new FileListFilter(List.of("var/log/*"), List.of("*/hostd.log")), extracted);
      assertTrue(new File(extracted, "var/log/vmkernel.log").exists());
      assertFalse(new File(extracted, "var/log/hostd.log").exists());
      assertFalse(new File(extracted, "etc").exists());

      assertFalse(new DownloadHelper().generateAndDownloadBundleDirectlyFromESX50orLater(view, esx1,
            new String[] { "HungVM:Coredump_VM" }, new File(tmp, "none.tar.gz")));
      File expired = new File(tmp, "expired.tar.gz");
      assertThrows(IOException.class, () -> new EsxBundlesExtractor(view, esx1).downloadSupportBundle(
            new EsxBundlesExtractor.SupportBundleAccessInfo(esx1Url("/cgi-bin/vm-support.cgi"),
                  new SessionManager.GenericServiceTicket("expired")), expired));
      assertFalse(expired.exists());
      assertEquals(Arrays.asList("var"), Arrays.asList(extracted.list()));
   }
}
