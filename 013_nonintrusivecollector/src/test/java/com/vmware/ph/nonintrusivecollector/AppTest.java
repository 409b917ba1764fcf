/*
 * Runs App.main end to end against a local PhServer and EsxHosts, using an inventory derived from
 * a sample JSON file. Setup writes a manifest, starts the servers, and passes addresses, user and
 * trust store through system properties that teardown clears. The first test unpacks the single
 * uploaded tar and checks the inventory, licence, host config, bundle and performance files in it.
 * The second checks that a wrong password or a missing manifest makes main throw.
 */
package com.vmware.ph.nonintrusivecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.ph.client.api.exceptions.InvalidCollectorException;
import com.vmware.ph.utils.compress.UnTar;
import com.vmware.vim.binding.vim.fault.InvalidLogin;

import stubs.phserver.PhServer;
import stubs.vcenter.EsxHosts;

/** A whole run of the collector program against the PH server and vCenter stand-ins. */
class AppTest {

   /**
    * Names the manifest file and prefixes the upload folder the test searches for.
    */
   static final String COLLECTOR = "com.vmware.ph.vc55u2.nonintrusive";

   @TempDir
   static File data;
   static PhServer phServer;
   static EsxHosts esxHosts;
   static File manifest;

   /**
    * Binds port 0 to learn a free port, then closes the socket, so something else could take the
    * port before it is used.
    */
   static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   @BeforeAll
   static void startStandIns() throws Exception {
      manifest = new File(data, "manifests/" + COLLECTOR);
      manifest.getParentFile().mkdirs();
      // The manifest sets the vcManifest flags and a default host manifest. That host manifest
      // asks for the esxcfg-info XML and System:Base, and for files under var/log except
      // hostd.log.
      Files.write(manifest.toPath(), ("{\"vcManifest\":{\"includeLicenseKeysOnly\":true,\"includeLicenseAssignments\":true,"
            + "\"includeExtensionData\":true,\"incldeAboutInfo\":true},\"defaultEsxManifest\":{\"includeEsxCfgInfoXml\":true,"
            + "\"manifests\":[\"System:Base\"],\"fileFilterForIncluded\":[\"var/log/*\"],\"fileFilterForExcluded\":[\"*/hostd.log\"]},"
            + "\"esxManifestForVersion\":[]}").getBytes(StandardCharsets.UTF_8));
      phServer = new PhServer(0, data, 1 << 20);
      phServer.start();
      phServer.startHttps(0);

      // The sample inventory of the vCenter stand-in, on ports free here, with extensions, licences and a secret.
      ObjectMapper json = new ObjectMapper();
      // The relative path needs the working directory to be this module's folder, beside stubs.
      ObjectNode inventory = (ObjectNode) json.readTree(new File("../stubs/vcenter/inventory.json"));
      String vcUrl = "https://127.0.0.1:" + freePort() + "/sdk";
      inventory.put("url", vcUrl);
      ObjectNode host = (ObjectNode) inventory.get("datacenters").get(0).get("hosts").get(0);
      ((ObjectNode) host.get("nics").get(0)).put("ip", "127.0.0.1:" + freePort());
      host.put("password", "host-secret");
      inventory.set("extensions", json.readTree("[{\"key\":\"com.example.ext\",\"version\":\"1.2\",\"company\":\"Example\"}]"));
      // One host licence whose key must be listed in full in LicenseKeyList but hidden in
      // LicenseAssignment.
      inventory.set("licenses", json.readTree("[{\"entityId\":\"host-2\",\"entityDisplayName\":\"esx-1.local\","
            + "\"licenseKey\":\"AAAAA-BBBBB-CCCCC-DDDDD-EEEEE\",\"name\":\"Host licence\"}]"));
      File inventoryFile = new File(data, "inventory.json");
      json.writeValue(inventoryFile, inventory);

      System.setProperty("vcenter.inventory", inventoryFile.getPath());
      System.setProperty("vcenter.url", vcUrl);
      System.setProperty("vcenter.user", "administrator@vsphere.local");
      System.setProperty("ph.server.hostname", "127.0.0.1");
      System.setProperty("ph.server.port", String.valueOf(phServer.getHttpsPort()));
      // Trusting the PH server's own PKCS12 key store lets the HTTPS upload accept its
      // certificate.
      System.setProperty("javax.net.ssl.trustStore", phServer.getHttpsKeyStore().getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", PhServer.KEY_STORE_PASSWORD);
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      esxHosts = EsxHosts.start();
   }

   @AfterAll
   static void stopStandIns() {
      esxHosts.close();
      phServer.stop();
      for (String property : Arrays.asList("vcenter.inventory", "vcenter.url", "vcenter.user", "vcenter.password",
            "ph.server.hostname", "ph.server.port", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType")) {
         System.clearProperty(property);
      }
   }

   private static String entry(File zip, String name) throws Exception {
      try (ZipFile zipFile = new ZipFile(zip)) {
         // Reads a whole entry as UTF-8; for a missing entry getEntry returns null and the read
         // fails.
         return new String(zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   @Test
   void aRunUploadsTheVcenterAndHostDataAsOneTar() throws Exception {
      System.setProperty("vcenter.password", "Admin!23");
      App.main(new String[0]);

      File[] uploads = new File(data, "uploads").listFiles((dir, name) -> name.startsWith(COLLECTOR));
      assertEquals(1, uploads.length);
      File tar = uploads[0].listFiles()[0];
      File content = new File(data, "content");
      content.mkdirs();
      new UnTar(tar).extractToFolder(content);

      File vc = new File(content, "vc.zip");
      assertTrue(entry(vc, "AboutInfo.json").contains("2f3a9c1e-7d44-4b8e-9a50-000000000001"));
      assertTrue(entry(vc, "Extension.json").contains("com.example.ext"));
      String assignments = entry(vc, "LicenseAssignment.json");
      // The assignment must show n/a in place of the key.
      assertTrue(assignments.contains("n/a") && !assignments.contains("AAAAA-BBBBB"), assignments);
      assertTrue(entry(vc, "LicenseKeyList.json").contains("AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"));

      String[] files = content.list();
      // The host id comes from the -esxcfg.zip name and is reused for the -sb.zip bundle and the
      // performance line.
      String hostId = Arrays.stream(files).filter(f -> f.endsWith("-esxcfg.zip")).findFirst().get().replace("-esxcfg.zip", "");
      String xml = entry(new File(content, hostId + "-esxcfg.zip"), "esxcfg-info.xml");
      assertTrue(xml.contains("<name>esx-1.local</name>"), xml);
      assertFalse(xml.contains("host-secret"), xml);
      File bundle = new File(content, hostId + "-sb.zip");
      try (ZipFile zip = new ZipFile(bundle)) {
         // vmkernel.log under var/log is kept; hostd.log is dropped by the exclude filter, and
         // etc/hosts by the include filter.
         assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("var/log/vmkernel.log")));
         assertFalse(zip.stream().anyMatch(e -> e.getName().endsWith("hostd.log") || e.getName().endsWith("etc/hosts")));
      }
      // Expects a tab-separated line pairing version-of-<host id> with 7.0.3.
      assertTrue(new String(Files.readAllBytes(new File(content, "performance-stats.txt").toPath()),
            StandardCharsets.UTF_8).contains("version-of-" + hostId + "\t7.0.3"));
   }

   @Test
   void aWrongPasswordOrAnUnknownCollectorEndsTheRun() throws Exception {
      System.setProperty("vcenter.password", "wrong");
      assertThrows(InvalidLogin.class, () -> App.main(new String[0]));

      System.setProperty("vcenter.password", "Admin!23");
      File moved = new File(data, "manifest.moved");
      // Moving the manifest away makes the collector unknown; finally restores it for the other
      // test.
      assertTrue(manifest.renameTo(moved));
      try {
         assertThrows(InvalidCollectorException.class, () -> App.main(new String[0]));
      } finally {
         moved.renameTo(manifest);
      }
   }
}
