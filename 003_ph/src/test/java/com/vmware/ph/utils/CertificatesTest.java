/*
 * Checks CertificateUtil and ToKeyStore against real certificates, made once per class by running
 * the JDK's keytool. Both certificates share the same subject and DNS name. The first is used to
 * check name parsing, the SHA-1 fingerprint format, expiry and host matching. Then a trust store
 * built from both certificates must hold each one as its own entry.
 */
package com.vmware.ph.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificatesTest {

   static X509Certificate cert;
   static X509Certificate renewed;

   /** Makes two self-signed certificates for host.example.test with keytool, the second a renewal. */
   @BeforeAll
   static void makeCertificate(@TempDir File tmp) throws Exception {
      // Both aliases go into this one keystore file; keytool creates the file on the first run and
      // adds the second key pair to it.
      File ks = new File(tmp, "test.jks");
      for (String alias : new String[] { "t", "t2" }) {
         // Uses the keytool of the running JDK found under java.home, so no separate install is
         // needed. A validity of two days keeps the certificates unexpired for the expiry check.
         Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
               "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", alias,
               "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
               "-dname", "CN=host.example.test, OU=Unit, O=Org", "-ext", "SAN=dns:host.example.test")
               .inheritIO().start();
         // A non-zero exit means keytool failed, and the class's tests cannot run without the
         // certificates.
         assertEquals(0, p.waitFor());
      }
      KeyStore store = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(ks)) {
         store.load(in, "changeit".toCharArray());
      }
      cert = (X509Certificate) store.getCertificate("t");
      renewed = (X509Certificate) store.getCertificate("t2");
   }

   @Test
   void readsNamesFingerprintExpiryAndHost() throws Exception {
      assertEquals("host.example.test", CertificateUtil.getCommonName(cert.getSubjectX500Principal()));
      assertEquals("Org", CertificateUtil.getOrganization(cert.getSubjectX500Principal()));
      assertEquals("Unit", CertificateUtil.getOrganizationalUnit(cert.getSubjectX500Principal()));

      String hex = Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
      String fingerprint = CertificateUtil.calculateFingerprint(cert);
      // The fingerprint is the SHA-1 of the DER encoding, written as lower-case hex pairs joined
      // by colons. Its 20 bytes give 40 hex digits and 19 colons, 59 characters in all.
      assertEquals(hex, fingerprint.replace(":", ""));
      assertEquals(59, fingerprint.length());

      assertFalse(CertificateUtil.isCertificateExpired(cert));
      assertTrue(CertificateUtil.hostnameMatchesCertificate("host.example.test", cert));
      // Another host in the same domain must not match.
      assertFalse(CertificateUtil.hostnameMatchesCertificate("other.example.test", cert));
   }

   @Test
   void keyStoreTrustsTheGivenCertificates() throws Exception {
      KeyStore ks = ToKeyStore.fromCertificates(cert, renewed);
      // Two entries show that the renewal, despite its identical subject, did not replace the
      // first certificate.
      assertEquals(2, ks.size());
      assertEquals(cert, ks.getCertificate(ks.getCertificateAlias(cert)));
      assertEquals(renewed, ks.getCertificate(ks.getCertificateAlias(renewed)));
   }
}
