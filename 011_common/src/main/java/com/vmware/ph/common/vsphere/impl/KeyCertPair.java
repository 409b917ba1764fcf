package com.vmware.ph.common.vsphere.impl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A KeyCertPair object stores a certificate with a private key. This object is immutable
 * so the certificate instance passed in the constructor can't be changed.
 */
public final class KeyCertPair {

   private final PrivateKey privateKey;
   /** assumed to be non-null */
   private final List<X509Certificate> certificateChain;

   /**
    * Constructs a new KeyCertPair object. After constructor invocation the
    * keyCert object related to this pair is constant.
    *
    * @param privateKey the private key
    * @param certificate the certificate
    */
   public KeyCertPair(final PrivateKey privateKey, final X509Certificate certificate) {
      this.privateKey = privateKey;
      this.certificateChain = Collections.singletonList(certificate);
   }

   public KeyCertPair(final PrivateKey privateKey, final List<X509Certificate> certificateChain) {
      this.privateKey = privateKey;
      this.certificateChain = Collections.unmodifiableList(new ArrayList<X509Certificate>(certificateChain));
   }

   /**
    * Returns the private key used both for signing and encrypting.
    *
    * @return the private key
    */
   public PrivateKey getPrivateKey() {
      return this.privateKey;
   }

   /**
    * Returns the first certificate of the chain that
    * is used both for signing and encrypting.
    *
    * @return the certificate
    */
   public X509Certificate getCertificate() {
      return this.certificateChain.get(0);
   }
   public List<X509Certificate> getChain() {
      return this.certificateChain;
   }
}
