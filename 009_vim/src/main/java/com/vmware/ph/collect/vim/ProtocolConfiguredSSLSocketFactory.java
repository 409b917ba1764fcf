/*
 * Builds Apache HttpClient SSL socket factories whose sockets are limited to a chosen list of
 * protocol versions. Callers go through createSslSocketFactory, which rejects a null or empty list
 * before calling the constructor. The parent gets the trust strategy and host name verifier, and
 * prepareSocket applies the stored list to each socket after the parent has prepared it.
 */
package com.vmware.ph.collect.vim;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

// SSL socket factory that restricts the sockets it prepares to the given protocol versions
public class ProtocolConfiguredSSLSocketFactory extends SSLSocketFactory {

   /**
    * Default list passed by EsxCfgInfoCollector.createHttpClient; it names TLS versions only.
    */
   public static String[] TLS_ONLY_ENABLED_PROTOCOLS = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};

   private final String[] enabledProtocols;

   /**
    * Package-private, so outside code must use the checked factory method; the array is kept as
    * given and read again each time a socket is prepared.
    */
   ProtocolConfiguredSSLSocketFactory(TrustStrategy trustStrategy,
                                             X509HostnameVerifier hostnameVerifier, final String[] enabledProtocols)
           throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
           KeyStoreException {
      super(trustStrategy, hostnameVerifier);
      this.enabledProtocols = enabledProtocols;
   }


   @Override
   protected void prepareSocket(final SSLSocket socket) throws IOException {
      // Parent preparation runs first, so the list set next is the last one applied.
      super.prepareSocket(socket);
      // Throws IllegalArgumentException for any name the socket's provider does not support.
      socket.setEnabledProtocols(enabledProtocols);
   }

   public static ProtocolConfiguredSSLSocketFactory createSslSocketFactory(TrustStrategy trustStrategy,
                                                                         X509HostnameVerifier hostnameVerifier,
                                                                         String[] enabledProtocols)
           throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
      // a null or empty protocol list cannot be applied to the prepared sockets, so it is rejected
      if (enabledProtocols == null || enabledProtocols.length == 0) {
         throw new IllegalArgumentException("enabledProtoclols parameter is null or empty array. Cannot continue with" +
                 " creation an instance of " + ProtocolConfiguredSSLSocketFactory.class.getSimpleName()
                 + " which probably will" +
                 " result in inability to initialze consumers of "
                 + ProtocolConfiguredSSLSocketFactory.class.getSimpleName() + ".");
      }
      return new ProtocolConfiguredSSLSocketFactory(trustStrategy, hostnameVerifier, enabledProtocols);
   }
}
