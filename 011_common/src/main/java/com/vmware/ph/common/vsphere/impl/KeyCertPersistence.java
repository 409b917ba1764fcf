package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.exceptions.Bug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for storing and loading certificate and key pairs from key store files.
 */
public abstract class KeyCertPersistence {

	/**
	 * Key store entry name for the private key and certificate.
	 */
	public static final String KEY_STORE_DEFAULT_ENTRY = "default";

	/**
	 * A password for the key store protection.
	 */
	public static final String KEY_STORE_UNPROTECTED = "unprotected";

	
	/**
	 * A message template to report errors on in-memory key store creation. Expects
	 * two fillers: exception class and according message. 
	 */
	private static final String KEY_STORE_SUP_BUG = "Internal error: could not create in-memory key store: %s : %s";
	/**
	 * A message template to report errors on storing key and certificate in memory. Expects
	 * two fillers: exception class and according message. 
	 */
	private static final String KEY_STORE_OP_BUG =	 "Internal error while working with in-memory key store: %s : %s";

	
	/** A logger instance for this class */
	private static final Logger log = LoggerFactory.getLogger(KeyCertPersistence.class);

	/**
	 * Stores the certificate/key pair to the <code>keyStoreFile</code> file
	 * in the format expected by the matching load method.
	 * 
	 * @param keyCert a certificate/key pair to store
	 * @param keyStoreFile a file to store the key and certificate to
	 * @throws IOException 
	 */
	public static void persist(KeyCertPair keyCert, File keyStoreFile) throws IOException {
		final KeyStore keyStore;
		
		try {
			keyStore = KeyStore.getInstance("JKS");
			// initialize a new and empty key store file
			keyStore.load(null, null);
		} catch (GeneralSecurityException e) {
			String msg = String.format(KEY_STORE_SUP_BUG, e.getClass().getName(), e.getMessage());
			log.error(msg);
			throw new Bug(msg, e);
		}
		final X509Certificate[] chain = new X509Certificate[keyCert.getChain().size()];
		keyCert.getChain().toArray(chain);
		final KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(keyCert.getPrivateKey(), chain);
		
		if (keyStoreFile.getParentFile() != null) {
			keyStoreFile.getParentFile().mkdirs();
		}
		
		// may throw FileNotFoundException which is descendant of IOException
		final OutputStream dest = new BufferedOutputStream(new FileOutputStream(keyStoreFile));
		try {
			keyStore.setEntry(KEY_STORE_DEFAULT_ENTRY, entry, new KeyStore.PasswordProtection(KEY_STORE_UNPROTECTED.toCharArray()));
			// ensure the key is readable by service itself - without protection
			keyStore.store(dest, KEY_STORE_UNPROTECTED.toCharArray());
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			String msg = String.format(KEY_STORE_OP_BUG, e.getClass().getName(), e.getMessage()); 
			log.error(msg);
			throw new Bug(msg, e);
		} finally {
			IOUtils.closeQuietly(dest);
		}
	} 

	/**
	 * Loads the certificate/key pair from a file. 
	 * The implementation is a convention and will load from the file
	 * in a certain way previously stored by the corresponding persist() 
	 * method.
	 * 
	 * @param keyStoreFile a file to load from
	 * @return the loaded certificate/key pair
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public static KeyCertPair load(File keyStoreFile) throws FileNotFoundException, IOException {
		final InputStream src = new BufferedInputStream(new FileInputStream(keyStoreFile));

		try {
			final KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(src, KEY_STORE_UNPROTECTED.toCharArray());
			
			final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
					KEY_STORE_DEFAULT_ENTRY, 
					new KeyStore.PasswordProtection(KEY_STORE_UNPROTECTED.toCharArray()));
			if (entry == null) {
				throw new UnrecoverableEntryException("no entry `" + KEY_STORE_DEFAULT_ENTRY + "'");
			}
			
			// a missing entry or a failing cast (non private key entry or non X.509 chain) is reported as unsupported layout below
			final X509Certificate[] chain = (X509Certificate[]) entry.getCertificateChain();
			
			return new KeyCertPair(entry.getPrivateKey(), Arrays.asList(chain));
		} catch (CertificateException | UnrecoverableEntryException | NoSuchAlgorithmException | ClassCastException e) {
			String msg = String.format("Unexpected and unsupported layout of key store file %s : %s . "
					+ "The key store must have single private key plus X.509 certificate entry `%s'",
					keyStoreFile.getAbsolutePath(), e.getMessage(), KEY_STORE_DEFAULT_ENTRY);
			log.info(msg);
			log.trace("", e);
			throw new IllegalArgumentException(msg, e);
		} catch (KeyStoreException e) {
			String msg = String.format(KEY_STORE_OP_BUG, e.getClass().getName(), e.getMessage());
			log.error(msg);
			throw new Bug(msg, e);
		} finally {
			IOUtils.closeQuietly(src);
		}
	}
}
