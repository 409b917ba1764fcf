package com.vmware.ph.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Contains common procedures for dealing with X509 certificates.
 */
public class CertificateUtil {

   /**
    * The identifier of the "organizational unit" attribute
    */
   private static final String ORGANIZATIONAL_UNIT_IDENTIFIER = "OU";

   /**
    * The identifier of the "organization" attribute
    */
   private static final String ORGANIZATION_IDENTIFIER = "O";

   /**
    * The identifier of the "common name" attribute
    */
   private static final String COMMON_NAME_IDENTIFIER = "CN";

   private static final String FINGERPRINT_ALGORITHM = "SHA-1";

   /**
    * Extracts the value of the <code>CN</code> attribute from an
    * <code>X500Principal</code>.
    *
    * @param name
    *            The <code>X500Principal</code> instance to be processed.
    * @return The value of the <code>CN</code> attribute or <code>null</code> if
    *         no such value is found.
    */
   public static String getCommonName(X500Principal name) {
      return extractFirstRdnValue(name, COMMON_NAME_IDENTIFIER);
   }

   /**
    * Extracts the value of the <code>O</code> attribute from an
    * <code>X500Principal</code>.
    *
    * @param name
    *            The <code>X500Principal</code> instance to be processed.
    * @return The value of the <code>O</code> attribute or <code>null</code> if
    *         no such value is found.
    */
   public static String getOrganization(X500Principal name) {
      return extractFirstRdnValue(name, ORGANIZATION_IDENTIFIER);
   }

   /**
    * Extracts the value of the <code>OU</code> attribute from an
    * <code>X500Principal</code>.
    *
    * @param name
    *            The <code>X500Principal</code> instance to be processed.
    * @return The value of the <code>OU</code> attribute or <code>null</code> if
    *         no such value is found.
    */
   public static String getOrganizationalUnit(X500Principal name) {
      return extractFirstRdnValue(name, ORGANIZATIONAL_UNIT_IDENTIFIER);
   }

   /**
    * Extracts the value of the first RDN of the given type from a
    * distinguished name of a certificate.
    *
    * @param principal
    *            The certificate's distinguished name.
    * @param objId
    *            The attribute type of the desired RDN, e.g. <code>CN</code>.
    * @return The value of the matching RDN or <code>null</code>
    *         , if there is no such RDN in the distinguished name.
    */
   private static String extractFirstRdnValue(X500Principal principal, String objId) {
      String dn = principal.getName();
      LdapName ldapDN;
      try {
         ldapDN = new LdapName(dn);
      } catch (InvalidNameException e) {
         throw new IllegalArgumentException("The X500 principal ("
               + dn + ") could not be parsed to a valid LDAP name.");
      }

      for (Rdn rdn : ldapDN.getRdns()) {
         if (rdn.getType().equals(objId)) {
            return rdn.getValue().toString();
         }
      }

      return null;
   }

   /**
    * Calculates a hex-encoded fingerprint of the certificate.
    *
    * @param certificateDer
    *            The DER-encoded certificate.
    * @return The hex-encoded hash of the certificate, with the bytes separated
    *         by <code>:</code>.
    */
   private static String calculateFingerprint(byte[] certificateDer) {
      MessageDigest digest;
      try {
         digest = MessageDigest.getInstance(FINGERPRINT_ALGORITHM);
      } catch (NoSuchAlgorithmException e) {
         // Unlikely to happen
         throw new IllegalStateException(
            "Internal error: digest " + FINGERPRINT_ALGORITHM + " is unavailable (uncompliant JRE?)", e);
      }

      byte[] hash = digest.digest(certificateDer);
      String encoded = Hex.encodeHexString(hash);

      // split into pairs of hex digits to be joined with ":"
      String[] split = encoded.split("(?<=\\G.{2})");
      return StringUtils.join(split, ':');
   }

   /**
    * Calculates a hex-encoded fingerprint of the certificate.
    *
    * @param cert
    *            The certificate to calculate the fingerprint of.
    * @return The hex-encoded hash of the certificate
    */
   public static String calculateFingerprint(X509Certificate cert) {
      try {
         return calculateFingerprint(cert.getEncoded());
      } catch(CertificateEncodingException e) {
         throw new IllegalArgumentException("Certificate cannot be encoded to DER", e);
      }
   }

   /**
    * Whether or not a <code>X509Certificate</code> has expired.
    *
    * @param certificate
    *            The certificate to check.
    * @return whether or not the certificate has expired
    */
   public static boolean isCertificateExpired(X509Certificate certificate) {
      // extract the "not valid after" part and see if the certificate has
      // expired.
      Date notAfter = certificate.getNotAfter();
      Date now = new Date();

      // now is "after" "not valid after" which means an expired certificate
      return now.after(notAfter);
   }

   /**
    * Uses the {@link StrictHostnameVerifier} to check if a hostname matches a
    * {@link X509Certificate}.
    *
    * @param host
    *            The hostname to check.
    * @param cert
    *            The certificate to check.
    * @return true if the hostname passes the StrictHostnameVerifier check.
    */
   public static boolean hostnameMatchesCertificate(String host, X509Certificate cert) {
      boolean matches = true;
      try {
         new StrictHostnameVerifier().verify(host, cert);
      } catch (SSLException e) {
         matches = false;
      }
      return matches;
   }
}
