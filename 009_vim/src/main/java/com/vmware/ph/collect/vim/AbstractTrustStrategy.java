/*
 * Decides whether a server certificate chain is accepted by checking it against an in-memory key
 * store that holds only a given list of certificates. On every call, isTrusted builds that store
 * through createTempKeyStore, hands it to a default-algorithm TrustManagerFactory and runs the
 * chain through each X.509 trust manager the factory yields. The host name appears only in log
 * messages. Subclasses that use the no-argument constructor must set trustedCertificates before
 * isTrusted runs, because createTempKeyStore loops over it.
 */
package com.vmware.ph.collect.vim;

import com.vmware.ph.utils.ArgumentChecker;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractTrustStrategy implements TrustStrategy {
	private static final Logger log = LoggerFactory.getLogger(
			"ph.collect." + AbstractTrustStrategy.class.getSimpleName());

	/**
	 * Defines the host name for which we want to validate the certificates. The value here is used only as
	 * an identificator for debugging purposes.
	 */
	protected String hostName;

	/**
	 * The certificate(s) to trust for the host.
	 */
	protected List<X509Certificate> trustedCertificates;

	/**
	 * Both arguments go to the argument checker as not-null checks before they are stored, and the
	 * list reference is kept as given, not copied.
	 */
	public AbstractTrustStrategy(List<X509Certificate> trustedCertificates, String hostName) {
		new ArgumentChecker()
				.addCheckNotNull(trustedCertificates, "trustedCertificates")
				.addCheckNotNull(hostName, "hostName")
				.checkLogErrorAndThrow(log);

		this.hostName  = hostName;
		this.trustedCertificates = trustedCertificates;
	}

	protected AbstractTrustStrategy() {
	}

	/**
	 * Creates in-memory key store containing the certificates from {@link #trustedCertificates} that we want to trust.
	 */
	protected KeyStore createTempKeyStore() {
		log.trace("Creating in-memory trust store for host at " + hostName);
		try {
			KeyStore tempKeyStore;
			tempKeyStore = KeyStore.getInstance("JKS");
			// Loading with a null stream initialises an empty key store, which has to happen
			// before any entry can be set.
			tempKeyStore.load(null, null);
			for (X509Certificate trustedCertificate : trustedCertificates) {
				try {
					// Each certificate is stored under its subject name as alias, so two
					// certificates with the same subject leave only the later one in the store.
					tempKeyStore.setCertificateEntry(
							trustedCertificate.getSubjectDN().getName(),
							trustedCertificate);
					log.trace("Added " + trustedCertificate + " as trusted authority for " + hostName);
				} catch (KeyStoreException kse) {
					log.warn("Cannot add certificate " + trustedCertificate + " for connection to host "
							+ hostName
							+ ", this certificate will not be trusted", kse);
				}
			}
			return tempKeyStore;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			log.warn("FAILED to create in-memory trust store for host at " + hostName + " connection this host will "
					+ "happen without a trustore, "
					+ "this will result in SSL exception if the host certificate is not trusted by an official "
					+ "trusted authority.", e);

			// The null store reaches TrustManagerFactory.init in isTrusted, which then falls back
			// to the platform's default trust source.
			return null;
		} finally {
			log.trace("FINISHED creating in-memory trust store for host at " + hostName);
		}
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			KeyStore tempKeyStore = createTempKeyStore();

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(tempKeyStore);
			if (trustManagerFactory.getTrustManagers() != null) {
				boolean isTrusted = false;
				for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
					if (trustManager instanceof X509TrustManager) {
						X509TrustManager x509TrustMan = (X509TrustManager) trustManager;
						// checkServerTrusted throws CertificateException when it rejects the
						// chain, and that exception propagates out of isTrusted. True is returned
						// only if at least one X.509 manager was found and none of them threw.
						x509TrustMan.checkServerTrusted(chain, authType);
						isTrusted = true;
					}
				}
				return isTrusted;
			} else {
				log.warn("No SSL trust managers could be obtained, certificate verification cannot be preformed on "
						+ "chain " + Arrays.toString(chain) + ". SSL connection to host " + hostName  +" will fail.");
				return false;
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			log.error("Cannot verify that certificate chain " + Arrays.toString(chain) + " is valid. "
							+ "SSL connection to host " + hostName  +" will fail.", e);
			return false;
		}
	}

}
