/*
 * Offers the old-package fluent builder for VIM contexts by wrapping a
 * com.vmware.ph.phservice.common.vim.VimContextBuilder. An instance comes from one of two static
 * factories: forVim, which takes a lookup SDK URI, or forLegacyVim, which takes a VC SDK URI. Each
 * with method forwards its arguments to the wrapped builder and returns this wrapper, so calls can
 * be chained. build then asks the wrapped builder for a context and wraps it in this package's
 * VimContext.
 */
package com.vmware.ph.phservice.provider.vimcommon;

import com.vmware.ph.phservice.common.cis.appliance.DeploymentNodeTypeReader;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder}
 */
@Deprecated
public class VimContextBuilder {
   /**
    * Holds all configuration, since this class has no other fields. Every with call lands here,
    * and build delegates to it.
    */
   private com.vmware.ph.phservice.common.vim.VimContextBuilder _wrappedBuilder;

   /**
    * Private, so forVim and forLegacyVim are the only ways to get an instance, and the wrapped
    * builder always comes from the matching wrapped factory.
    */
   private VimContextBuilder(com.vmware.ph.phservice.common.vim.VimContextBuilder wrappedBuilder) {
      _wrappedBuilder = wrappedBuilder;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#forVim(URI, KeyStore)}
    */
   public static VimContextBuilder forVim(URI lookupSdkUri, KeyStore vimTrustStore) {
      // No checks are made here; the URI and the trust store go straight to the wrapped factory.
      com.vmware.ph.phservice.common.vim.VimContextBuilder wrappedBuilder =
         com.vmware.ph.phservice.common.vim.VimContextBuilder.forVim(lookupSdkUri, vimTrustStore);
      return new VimContextBuilder(wrappedBuilder);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#forLegacyVim(URI, KeyStore)}
    */
   public static VimContextBuilder forLegacyVim(URI vcSdkUri, KeyStore vimTrustStore) {
      // Same pattern as forVim, but it starts from the VC SDK URI instead of the lookup SDK URI.
      // The two factories differ only in which wrapped factory they call.
      com.vmware.ph.phservice.common.vim.VimContextBuilder wrappedBuilder =
         com.vmware.ph.phservice.common.vim.VimContextBuilder.forLegacyVim(vcSdkUri, vimTrustStore);
      return new VimContextBuilder(wrappedBuilder);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withTrust(ThumbprintVerifier)}
    */
   public VimContextBuilder withTrust(ThumbprintVerifier vimThumbprintVerifier) {
      // Ignores the wrapped builder's return value and returns this wrapper. A chain such as
      // forVim(uri, store).withTrust(v).withVcNodeId(id).build() therefore keeps the deprecated
      // types from start to end.
      _wrappedBuilder.withTrust(vimThumbprintVerifier);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withVcInstanceUuid(String)}
    */
   public VimContextBuilder withVcInstanceUuid(String vcInstanceUuid) {
      _wrappedBuilder.withVcInstanceUuid(vcInstanceUuid);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withVcSdkUri(URI)}
    */
   public VimContextBuilder withVcSdkUri(URI vcSdkUri) {
      _wrappedBuilder.withVcSdkUri(vcSdkUri);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withVcNodeId(String)}
    */
   public VimContextBuilder withVcNodeId(String vcNodeId) {
      _wrappedBuilder.withVcNodeId(vcNodeId);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withVcDomainId(String)}
    */
   public VimContextBuilder withVcDomainId(String vcDomainId) {
      _wrappedBuilder.withVcDomainId(vcDomainId);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withVcVersion(Class)}
    */
   public VimContextBuilder withVcVersion(Class<?> vcVersionClass) {
      _wrappedBuilder.withVcVersion(vcVersionClass);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withSsoUser(String, char[])}
    */
   public VimContextBuilder withSsoUser(String ssoUsername, char[] ssoPassword) {
      // The password array is forwarded without copying, so the caller and the wrapped builder
      // receive the same array object.
      _wrappedBuilder.withSsoUser(ssoUsername, ssoPassword);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withSamlTokenAndPrivateKey(SamlToken, PrivateKey)}
    */
   public VimContextBuilder withSamlTokenAndPrivateKey(SamlToken samlToken, PrivateKey privateKey) {
      _wrappedBuilder.withSamlTokenAndPrivateKey(samlToken, privateKey);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withSsoSolutionUser(X509Certificate, Key)}
    */
   public VimContextBuilder withSsoSolutionUser(
         X509Certificate solutionCertificate,
         Key solutionPrivateKey) {
      // This overload takes the certificate and key directly, while the next one looks them up by
      // alias in a key store. Both forward to the matching wrapped overload.
      _wrappedBuilder.withSsoSolutionUser(solutionCertificate, solutionPrivateKey);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withSsoSolutionUser(KeyStore, String, char[])}
    */
   public VimContextBuilder withSsoSolutionUser(
         KeyStore solutionKeyStore,
         String solutionKeyAlias,
         char[] solutionKeyPassword) {
      _wrappedBuilder.withSsoSolutionUser(solutionKeyStore, solutionKeyAlias, solutionKeyPassword);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withOsUser(String, char[])}
    */
   public VimContextBuilder withOsUser(
         String osUsername,
         char[] osPassword) {
      _wrappedBuilder.withOsUser(osUsername, osPassword);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withLocalAppliance(boolean)}
    */
   public VimContextBuilder withLocalAppliance(boolean isApplianceLocal) {
      _wrappedBuilder.withLocalAppliance(isApplianceLocal);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#withApplianceDeploymentNodeType(com.vmware.ph.phservice.common.cis.appliance.DeploymentNodeTypeReader.DeploymentNodeType)}
    */
   public VimContextBuilder withApplianceDeploymentNodeType(DeploymentNodeTypeReader.DeploymentNodeType applianceDeploymentNodeType) {
      _wrappedBuilder.withApplianceDeploymentNodeType(applianceDeploymentNodeType);
      return this;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContextBuilder#build()}
    */
   public VimContext build() {
      // Each call builds through the wrapped builder and wraps the result in a new VimContext, so
      // two build calls give two distinct wrappers. Exceptions from the wrapped build pass through
      // unchanged.
      com.vmware.ph.phservice.common.vim.VimContext wrappedVimContext = _wrappedBuilder.build();
      return new VimContext(wrappedVimContext);
   }
}
