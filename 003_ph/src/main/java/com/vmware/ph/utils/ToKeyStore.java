/*
 * Builds an in-memory JKS key store that holds the given X.509 certificates as trusted certificate
 * entries, one per certificate in list order. The varargs form only wraps its array as a list and
 * delegates to the list form. Every checked exception from creating or initialising the store is
 * logged and rethrown as an IllegalStateException, so callers see no checked exceptions.
 */
package com.vmware.ph.utils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ToKeyStore {

   private static final String MSG_IMPOSSIBLE_FMT ="The \"impossible\" happened: %s" ;

   private static final String MSG_CREATE_EMPTY_JKS_FAILED = String.format(MSG_IMPOSSIBLE_FMT,
            "failed to create in-memory keystore.");

   private static final Logger log = LoggerFactory.getLogger(ToKeyStore.class);

   public static KeyStore fromCertificateList(List<X509Certificate> certs) {
      try {
         KeyStore ks = KeyStore.getInstance("JKS");
         // Loading with a null stream initialises an empty store; without this call the store
         // stays uninitialised and setCertificateEntry throws KeyStoreException.
         ks.load(null, null);
         for (X509Certificate cert : certs) {
            // The entry count keeps each alias apart, also for certificates of the same subject
            ks.setCertificateEntry(ks.size() + " " + cert.getSubjectX500Principal().getName(), cert);
         }
         return ks;
      } catch (KeyStoreException e) {
         log.error(
                  String.format(MSG_IMPOSSIBLE_FMT, "failed to create Java KeyStore instance."),
                  e);
         throw new IllegalStateException(e);
      } catch (NoSuchAlgorithmException e) {
         log.error(MSG_CREATE_EMPTY_JKS_FAILED, e);
         throw new IllegalStateException(e);
      } catch (CertificateException e) {
         log.error(MSG_CREATE_EMPTY_JKS_FAILED, e);
         throw new IllegalStateException(e);
      } catch (IOException e) {
         log.error(MSG_CREATE_EMPTY_JKS_FAILED, e);
         throw new IllegalStateException(e);
      }
   }

   /**
    * Zero arguments give an empty store, since the loop in the list form then adds nothing.
    */
   public static KeyStore fromCertificates(X509Certificate... certs) {
      return fromCertificateList(Arrays.asList(certs));
   }
}
