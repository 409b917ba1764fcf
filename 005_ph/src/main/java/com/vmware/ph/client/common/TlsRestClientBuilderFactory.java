package com.vmware.ph.client.common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When creating remote client it is possible to setup the supported SSL and SSL
 * cipher suites. This is done using system properties "https.protocols" and
 * "https.cipherSuites", which are both comma separated lists, e.g.:
 *
 * <code>-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2 -Dhttps.cipherSuites=a,b,c,d</code>
 *
 * By default the system is configured with a list of supported TLS protocols.
 * Second argument are supported SSL cipher suites, it is not set by default.
 */
public class TlsRestClientBuilderFactory {

   private TlsRestClientBuilderFactory() {
   }

   private static final Logger log =
      LoggerFactory.getLogger(TlsRestClientBuilderFactory.class);

   private static final String HTTPS_PROTOCOLS =
      System.getProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

   private static final String HTTPS_CIPHER_SUITES =
      System.getProperty("https.cipherSuites");

   @SuppressWarnings("deprecation")
   public static PoolingClientConnectionManager createCustomizedConnectionManager() {
      PoolingClientConnectionManager connManager = null;

      final String[] supportedSslProtocols = split(HTTPS_PROTOCOLS);

      try {
         final String[] supportedCipherSuites = split(HTTPS_CIPHER_SUITES);

         connManager = new PoolingClientConnectionManager();
         final SSLContext context = SSLContext.getDefault();

         // Specify which SSL protocols are supported
         SSLSocketFactory socketFactory = new SSLSocketFactory(context) {
            @Override
            protected void prepareSocket(SSLSocket socket) throws IOException {
               super.prepareSocket(socket);
               if (null != supportedSslProtocols) {
                  socket.setEnabledProtocols(supportedSslProtocols);
               }
               // Specify which CipherSuites are supported
               if (null != supportedCipherSuites) {
                  socket.setEnabledCipherSuites(supportedCipherSuites);
               }
            }
         };
         final Scheme sch = new Scheme("https", 443, socketFactory);
         connManager.getSchemeRegistry().register(sch);

         log.debug("Created PoolingHttpClientConnectionManager with support of the following SSL protocols: " +
                   Arrays.toString(supportedSslProtocols));

      } catch (NoSuchAlgorithmException e) {
         // The connection manager is returned without the customized
         // socket factory, so the default SSL protocols are used.
         // CHECKSTYLE_OFF
         log.error("There is a problem enabling '" +
               Arrays.toString(supportedSslProtocols) + "' as the only supported " +
               " SSL, client protocols. " +
               "Failing back to the default supported SSL protocols. In the case with Java 7 this means only " +
               " TLS 1.0 will be enabled. The reason for the issue is : ", e);
         // CHECKSTYLE_ON
      }

      return connManager;
   }

   /** Splits a comma separated list, dropping spaces around the commas; null for null or empty input. */
   private static String[] split(String s) {
      if (StringUtil.isEmptyOrNull(s)) {
         return null;
      }

      return s.split(" *, *");
   }
}
