/*
 * Checks that a private key with its certificate, and a service registry configuration, each
 * survive a save followed by a load. Key material comes from the JDK keytool, run in a child
 * process that writes a JKS store into the temporary folder. A corrupted store must make loading
 * throw.
 */
package com.vmware.ph.common.vsphere.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.common.FileSystemLayout;
import com.vmware.ph.common.vsphere.ServiceRegistryConfigSerializer;
import com.vmware.ph.common.vsphere.ServiceRegistryConfiguration;
import com.vmware.ph.common.vsphere.VSphereVersion;

class SettingsPersistenceTest {

   /**
    * Non-static, so each test method gets its own folder.
    */
   @TempDir
   File tmp;

   @Test
   void aKeyAndCertificateArePersistedAndLoadedBack() throws Exception {
      File generated = new File(tmp, "generated.jks");
      KeyStore store = generatedKeyStore(generated);
      PrivateKey key = (PrivateKey) store.getKey("solution", "changeit".toCharArray());
      X509Certificate cert = (X509Certificate) store.getCertificate("solution");

      // The keys subfolder doesn't exist yet, so the round trip passes only if persist creates it.
      File keyStoreFile = new File(tmp, "keys/solution-id.jks");
      KeyCertPersistence.persist(new KeyCertPair(key, cert), keyStoreFile);
      KeyCertPair loaded = KeyCertPersistence.load(keyStoreFile);
      assertEquals(key, loaded.getPrivateKey());
      assertEquals(cert, loaded.getCertificate());

      // Three bytes replace the store's content, so it can no longer be loaded as a key store.
      Files.write(generated.toPath(), new byte[] { 1, 2, 3 });
      assertThrows(Exception.class, () -> KeyCertPersistence.load(generated));
   }

   private static KeyStore generatedKeyStore(File generated) throws Exception {
      // Uses the keytool of the running JDK, found through java.home, to make one 2048-bit RSA
      // pair under alias solution. inheritIO sends its output to the test log.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", generated.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
            "-alias", "solution", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=solution").inheritIO().start();
      // Exit code 0 must be seen before the store is read.
      assertEquals(0, keytool.waitFor());
      KeyStore store = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(generated)) {
         store.load(in, "changeit".toCharArray());
      }
      return store;
   }

   @Test
   void theServiceRegistryConfigurationIsSavedAndLoadedBack() throws Exception {
      X509Certificate cert = (X509Certificate) generatedKeyStore(new File(tmp, "registry.jks")).getCertificate("solution");
      // Save and load go through the same serializer, built from FileSystemLayout.testLayout.
      FileSystemLayout layout = FileSystemLayout.testLayout;
      ServiceRegistryConfigSerializer serializer = new ServiceRegistryConfigSerializer(layout);
      serializer.save(new ServiceRegistryConfiguration(URI.create("https://127.0.0.1/lookupservice/sdk"),
            VSphereVersion.v60, "AA:BB", cert));
      ServiceRegistryConfiguration loaded = serializer.load();
      assertEquals(URI.create("https://127.0.0.1/lookupservice/sdk"), loaded.getRegistryServiceAddress());
      assertEquals(VSphereVersion.v60, loaded.getvSphereVersion());
      assertEquals("AA:BB", loaded.getTrustedThumbprint());
      assertEquals(cert, loaded.getTrustedCertificate());
   }
}
