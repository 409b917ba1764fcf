package com.vmware.ph.common.vsphere;

import com.vmware.ph.dataset.ProductVersion;
import com.vmware.ph.utils.StringUtil;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Configuration details of how to establish a connection to a vCenter Server or a service front-end
 * of that vCenter Server.<br>
 * <br>
 * This configuration is immutable.
 */
public final class ConnectionConfig {

   /** The service URI to establish a connection to. */
   private final URI address;

   /** List of trusted CA certificates to be used for mutual authentication over SSL. */
   private final List<X509Certificate> trustAnchors;

   /** A trusted SSL thumbprint to be used for mutual authentication over SSL. */
   private final String trustedThumbprint;

   /** The version of the target service. */
   private final ProductVersion version;

   /**
    * Constructs a new immutable connection configuration.
    *
    * @param address
    *           A {@link URI} to establish a connection to.
    * @param trustAnchors
    *           List of trusted CA certificates that are used for mutual authentication over SSL.
    * @param trustedThumbprint
    *           A trusted SSL thumbprint that will be trusted for mutual authentication over SSL.
    * @param version
    *           The product version of the target service.
    *
    * @see ProductVersion
    */
   public ConnectionConfig(
      final URI address, final List<X509Certificate> trustAnchors,
      final String trustedThumbprint, final ProductVersion version) {

      this.address = address;
      this.trustAnchors = trustAnchors;
      this.trustedThumbprint = trustedThumbprint;
      this.version = version;
   }

   /**
    * Gets the {@link URI} to establish a connection to.
    */
   public URI getAddress() {
      return this.address;
   }

   /**
    * Gets the a list of trusted CA certificates that are used for mutual
    * authentication over SSL.
    */
   public List<X509Certificate> getTrustAnchors() {
      return this.trustAnchors;
   }

   /**
    * Gets the trusted SSL thumbprint that should be trusted for mutual
    * authentication over SSL.
    */
   public String getTrustedThumbprint() {
      return this.trustedThumbprint;
   }

   /**
    * Gets the product version of the target service at the URI.
    *
    * @return {@link ProductVersion}.
    */
   public ProductVersion getVersion() {
      return this.version;
   }

   @Override
   public String toString() {
      return StringUtil.toStringShortPrefixUsingReflection(this);
   }
}
