package com.vmware.ph.common.vsphere;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Initial configuration details to establish a connection to the vSphere
 * Service Registry and subsequently any vSphere entity managed by that service.
 *
 * @see ServiceRegistry
 */
public final class ServiceRegistryConfiguration {

   /** The {@link URI} to establish a connection to the registry. */
   private URI registryServiceAddress;

   /** The version of the target vSphere environment. */
   private VSphereVersion vSphereVersion;

   /** A trusted SSL thumbprint to connect to the registry. */
   private String trustedThumbprint;

   /** A trusted SSL certificate to connect to the registry. */
   private X509Certificate trustedCertificate;

   protected ServiceRegistryConfiguration() {}

   /**
    * Constructs a new service registry connection configuration.
    *
    * @param registryServiceAddress
    *           The service endpoint URI of the registry.
    * @param vSphereVersion
    *           The version of the target vSphere.
    * @param trustedThumbprint
    *           A trusted SSL thumbprint.
    * @param trustedCertificate
    *           A trusted SSL certificate.
    */
   public ServiceRegistryConfiguration(
      final URI registryServiceAddress, final VSphereVersion vSphereVersion,
      final String trustedThumbprint, final X509Certificate trustedCertificate) {

      this.registryServiceAddress = registryServiceAddress;
      this.vSphereVersion = vSphereVersion;
      this.trustedThumbprint = trustedThumbprint;
      this.trustedCertificate = trustedCertificate;
   }

   /**
    * Gets the {@link URI} to establish a connection to the registry.
    */
   public URI getRegistryServiceAddress() {
      return this.registryServiceAddress;
   }

   /**
    * Gets the version of the target vSphere environment.
    */
   public VSphereVersion getvSphereVersion() {
      return this.vSphereVersion;
   }

   /**
    * Gets the trusted SSL certificate to connect to the registry.
    */
   @JsonIgnore
   public X509Certificate getTrustedCertificate() {
      return this.trustedCertificate;
   }

   /** The trusted certificate in its encoded form, as the saved configuration holds it. */
   @JsonProperty
   private byte[] getEncodedTrustedCertificate() throws CertificateException {
      return trustedCertificate == null ? null : trustedCertificate.getEncoded();
   }

   @JsonProperty
   private void setEncodedTrustedCertificate(byte[] encoded) throws CertificateException {
      trustedCertificate = encoded == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
   }

   /**
    * Gets the trusted SSL thumbprint to connect to the registry.
    */
   public String getTrustedThumbprint() {
      return this.trustedThumbprint;
   }
}
