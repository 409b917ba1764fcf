package com.vmware.ph.common.vsphere;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** 
 * Credentials suppored by the system. Anonymous credentials are used for SSL certificate 
 * verification only. Password credentials is used for classical user-password logins. 
 * Certificate credentials is used for token acquisition via SAML.
 */
public final class Credentials {

   /** Supported authentication types */
   public enum AuthnType {
      Password, Certificate, Anonymous
   }

   private final AuthnType authnType;
   private final String username;
   private final String password;
   private final PrivateKey solutionPrivateKey;
   private final X509Certificate solutionCertificate;

   private Credentials(
      final AuthnType authnType, final String username,
      final String password, final PrivateKey solnKey,
      final X509Certificate solnCertificate) {

      this.authnType = authnType;
      this.username = username;
      this.password = password;
      this.solutionPrivateKey = solnKey;
      this.solutionCertificate = solnCertificate;
   }

   /**
    * Anonymous credentials.
    */
   public static Credentials anonymous() {
      return new Credentials(AuthnType.Anonymous, null, null, null, null);
   }

   /**
    * Username-Password authentication credentials factory method.
    * 
    * @param username Username for password authentication.
    * @param password Password for password authentication.
    */
   public static Credentials passwordAuthn(
      final String username, final String password) {

      return new Credentials(
         AuthnType.Password, username, password, null, null);
   }

   /**
    * Solution authentication credentials factory method.
    * 
    * @param solnKey Solution private key for certificate authentication.
    * @param solnCertificate Solution certificate for certificate authentication.
    */
   public static Credentials solutionAuthn(
      final PrivateKey solnKey, final X509Certificate solnCertificate) {

      return new Credentials(
         AuthnType.Certificate, null, null, solnKey, solnCertificate);
   }

   public AuthnType getAuthnType() {
      return this.authnType;
   }

   public String getUsername() {
      return this.username;
   }

   public String getPassword() {
      return this.password;
   }

   public PrivateKey getSolutionPrivateKey() {
      return this.solutionPrivateKey;
   }

   public X509Certificate getSolutionCertificate() {
      return this.solutionCertificate;
   }
}
