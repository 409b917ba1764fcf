/*
 * Builds an Apache HttpClient for one HTTPS endpoint. The URL's protocol and port are registered
 * with a TLS-only socket factory that uses the caller's trust strategy and host name verifier, and
 * the client gets long connect and read timeouts. Subclasses call createHttpClient once for each
 * URL they access.
 */
package com.vmware.ph.collect.vim;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractBundleExtractor {
	private static final Logger log = LoggerFactory.getLogger(AbstractBundleExtractor.class);

	protected static HttpClient createHttpClient(String accessUrl, TrustStrategy trustStrategy,
			X509HostnameVerifier hostNameVerifier) throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, MalformedURLException {
		URL url = new URL(accessUrl);
		SSLSocketFactory ssf = ProtocolConfiguredSSLSocketFactory.createSslSocketFactory(trustStrategy,
				hostNameVerifier, ProtocolConfiguredSSLSocketFactory.TLS_ONLY_ENABLED_PROTOCOLS);
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		int port = (url.getPort() > 0 ? url.getPort() : 443);
		log.trace("Setting up SSL connection for url '" + accessUrl + "', the protocol is '" + url.getProtocol()
				+ "' the port is '" + port + "'");
		// Only this one protocol and port pair is registered, so the client can reach only URLs
		// with this scheme and port.
		schemeRegistry.register(new Scheme(url.getProtocol(), port, ssf));

		ClientConnectionManager ccm = new BasicClientConnectionManager(schemeRegistry);

		HttpClient result = new DefaultHttpClient(ccm);
		// The read timeout is 20 minutes (20 * 60 * 1000 = 1,200,000 ms) and the connect timeout
		// is 5 minutes (300,000 ms).
		result.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 60 * 1000);
		result.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 60 * 1000);
		return result;
	}

}
