/*
 * Pins trust for one HTTPS download to a single X.509 certificate and acts as host name verifier
 * for the same connection. The constructor checks its inputs, stores the URL's host in the
 * inherited hostName field, parses the certificate bytes and makes it the only element of the
 * inherited trustedCertificates list. Every verify overload funnels into checkHostNames, which
 * hands a name and the pinned certificate to an inner verifier. verifyHostName retries with the
 * canonical DNS name, and the three-argument overload retries with each common name and then each
 * subject alternative name.
 */
package com.vmware.ph.collect.vim;

import com.vmware.ph.utils.ArgumentChecker;
import com.vmware.ph.utils.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EsxCfgInfoCollector builds a new instance for each request and passes it as both trust strategy
 * and host name verifier.
 */
class SingleHostTrustStrategy extends AbstractTrustStrategy implements TrustStrategy, X509HostnameVerifier {

   private static final Logger log = LoggerFactory.getLogger("ph.collect." + SingleHostTrustStrategy.class.getSimpleName());

   /**
    * Parsed once in the constructor; checkHostNames checks names against it, and its toString
    * appears in log and exception messages.
    */
   private final X509Certificate    hostCertificate;
   private final X509HostnameVerifier hostnameChecker;


   /**
    * Unparsable bytes raise CertificateException and a bad URL raises MalformedURLException; null
    * arguments are rejected through ArgumentChecker before either is touched.
    */
   public SingleHostTrustStrategy(byte[] certificate, String accessUrl) throws CertificateException, MalformedURLException {
      // pre-condition #1: certificate and accessUrl are not null
      new ArgumentChecker()
              .addCheckNotNull(certificate, "certificate")
              .addCheckNotNull(accessUrl, "accessUrl")
              .checkLogErrorAndThrow(log);

      // Parsing happens before the scheme check, so an unknown scheme fails here with
      // MalformedURLException rather than below.
      URL url = new URL(accessUrl);

      this.hostName = url.getHost();
      new ArgumentChecker().addCheckNotNull(this.hostName, "hostName")
              .checkLogErrorAndThrow(log);

      // Any scheme other than https, such as http, is refused with IllegalArgumentException.
      if (!"https".equals(url.getProtocol())){
         throw new IllegalArgumentException("You cannot use a TrustStrategy for non-https URLs, the URL was " + accessUrl);
      }

      // pre-condition #2: certificate can be parsed as an X.509 certificate
      this.hostCertificate =
              (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                      new ByteArrayInputStream(certificate));
      new ArgumentChecker().addCheckNotNull(hostCertificate, "hostCertificate")
              .checkLogErrorAndThrow(log);

      // host name checker that accepts every host name
      this.hostnameChecker = new X509HostnameVerifier() {

         @Override
         public boolean verify(String hostname, SSLSession session) {
            return true;
         }

         @Override
         public void verify(String host, String[] cns, String[] subjectAlts)
                 throws SSLException {}

         @Override
         public void verify(String host, X509Certificate cert) throws SSLException {}

         @Override
         public void verify(String host, SSLSocket ssl) throws IOException {}
      };
      new ArgumentChecker()
              .addCheckNotNull(this.hostnameChecker, "hostnameChecker")
              .checkLogErrorAndThrow(log);

      // Immutable one-element list, so the parsed certificate is the only entry it can ever hold.
      this.trustedCertificates = Collections.singletonList(this.hostCertificate);
   }

   /**
    * This overload reports the outcome as a boolean, so the SSLException is logged and turned into
    * false rather than propagated.
    */
   @Override
   public boolean verify(String hostname, SSLSession session) {
      try {
         this.verifyHostName(hostname);
         return true;
      } catch (SSLException e) {
         log.error("Hostname verification for host " + hostname + " FAILED.", e);
         return false;
      }
   }

   /**
    * Every verify overload reaches the inner verifier only through this method, so changing how a
    * name is matched means changing it here.
    */
   private void checkHostNames(String hostName) throws SSLException {
      this.hostnameChecker.verify(hostName, this.hostCertificate);
   }

   /**
    * Verify the host name for the peer, falling back to the FQDN if the host name as given cannot be verified.
    *
    * @param  host the host name to verify.
    *
    * @throws SSLException if host name verification failed.
    */
   private void verifyHostName(String host) throws SSLException {
      // try to verify with the host name specified as given
      try {
         // First attempt uses the name exactly as the caller passed it.
         this.checkHostNames(host);
         log.trace("Host name verification for host '{}' succeeded.", host);
      } catch (SSLException e) {
         log.warn("Host name verification for host '" + host + "' failed. The hostname is illegal for certificate " +
                 this.hostCertificate + ", (in a subsequent step will try finding and matching a cannonical/DNS name " +
                 "for this host). ", e);

         // we failed to verify with the host name given, fall back to the canonical/FQDN hostname
         try {
            log.trace("Searching for the cannonical (aka DNS, FQDN) name of host {} ...", host);
            // A name that cannot be resolved raises UnknownHostException, which is handled below
            // as a verification failure.
            InetAddress inetAddress = InetAddress.getByName(host);
            // When the reverse lookup fails this returns the textual IP address, so the retry may
            // be made with an IP string instead of a DNS name.
            String canonicalHostName = inetAddress.getCanonicalHostName();

            if (canonicalHostName != null) {
               log.trace("Found FQDN {} for host {}. Trying hostname validation using the FQDN .... ", canonicalHostName, host);
               // try to verify with the FQDN, failure to verify with the
               // canonical hostname as well leads to overall failure of this
               // method
               this.checkHostNames(canonicalHostName);
            } else {
               String message = "Cannot obtain FQDN for host " + host + ", SSL verification FAILED";
               Exceptions.logAsErrorAndThrow(log, message, new SSLException(message));
            }

            log.trace("Host name verification for host " + host + " succeeded with FQDN '" + canonicalHostName + "'.");
         } catch (UnknownHostException e1) {
            String message = "Cannot obtain FQDN for host " + host + ", SSL verification FAILED";
            Exceptions.logAsErrorAndThrow(log, message, new SSLException(message));
         } catch (SSLException e1) {
            String message = "Cannot validate FQDN for host " + host +
                    ", SSL verification FAILED against certificate " + this.hostCertificate;
            // The FQDN mismatch is kept as the cause; the failure for the name as given was only
            // logged above.
            Exceptions.logAsErrorAndThrow(log, message, new SSLException(message, e1));

         }
      }
   }

   /**
    * The socket is ignored; only the name is checked, in the same way as in the other overloads.
    */
   @Override
   public void verify(String host, SSLSocket ssl) throws IOException {
      this.verifyHostName(host);
   }

   /**
    * The certificate argument is ignored; the name is checked against the pinned certificate
    * instead.
    */
   @Override
   public void verify(String host, X509Certificate cert) throws SSLException {
      this.verifyHostName(host);
   }

   @Override
   public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
      log.trace("trying to verify host '" + host + "' against certificate " + this.hostCertificate + "' with " +
              "Common Names " + Arrays.toString(cns) + " and Subject alternative names " + Arrays.toString(subjectAlts));
      // first see whether the hostname given can be verified, if not - try the common names, then the
      // subject alternative names
      try {
         this.checkHostNames(host);
         log.trace("Hostname verification for host " + host + " succeeded.");
         return;
      } catch (SSLException e1) {
         log.warn("Hostname verification for host " + host + " against certificate " + this.hostCertificate + " " +
                 "FAILED, trying to verify using common names " + Arrays.toString(cns), e1);
      }

      // Null arrays are skipped, so with both null only the host name is tried before the final
      // failure.
      if ((cns != null)) {
         for (String cn : cns) {
            try {
               this.checkHostNames(cn);
               log.trace("Hostname verification for host " + host + " succeeded with common name " + cn);
               return;
            } catch (SSLException e) {
               log.warn("Hostname verification for host " + host + " against certificate " +
                       this.hostCertificate + " FAILED for common name " + cn + " continue with other names", e);
            }
         }
      }

      log.warn("Trying to verify host " + host + " using subject alternative names " + Arrays.toString(subjectAlts));
      if ((subjectAlts != null)) {
         for (String cn : subjectAlts) {
            try {
               this.checkHostNames(cn);
               log.trace("Hostname verification for host " + host + " succeeded with subject alternative name " + cn);

               return;
            } catch (SSLException e) {
               log.warn("Hostname verification for host " + host + " against certificate " +
                       this.hostCertificate + " FAILED for subject alternative name " + cn +
                       " continue with other names", e);
            }
         }
      }
      // Reached only when the host name and every listed name have failed.
      String message = "Host name '" + host + "' cannot be ferified against certificate " + this.hostCertificate + "' " +
              "and neither of the Common Names " + Arrays.toString(cns) + " nor Subject alternative names " +
              Arrays.toString(subjectAlts) + " can be ferified.";
      Exceptions.logAsErrorAndThrow(log, message, new SSLException(message));
   }
}
