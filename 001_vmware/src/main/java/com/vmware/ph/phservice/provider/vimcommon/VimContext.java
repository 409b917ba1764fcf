/*
 * Keeps an old-package VIM context type usable by holding a
 * com.vmware.ph.phservice.common.vim.VimContext and passing each setter and getter call to it
 * unchanged. It adds no state or logic of its own. Its only state is the wrapped reference, set
 * once in the constructor. The setters change that shared object, so anything else holding the
 * same instance sees those changes. Callers that need the newer type can get it back through
 * getWrappedVimContext.
 */
package com.vmware.ph.phservice.provider.vimcommon;

import com.vmware.ph.phservice.common.cis.CisContext;
import com.vmware.ph.phservice.common.cis.appliance.ApplianceContext;
import com.vmware.ph.phservice.common.cis.appliance.ApplianceCredentialsProvider;
import com.vmware.ph.phservice.common.cis.appliance.DeploymentNodeTypeReader;
import com.vmware.ph.phservice.common.cis.lookup.LookupClientBuilder;
import com.vmware.ph.phservice.common.cis.sso.SsoTokenProvider;
import com.vmware.ph.phservice.common.vim.vc.VcClientBuilder;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;

/**
 * Deprecated wrapper that delegates all calls to a
 * {@link com.vmware.ph.phservice.common.vim.VimContext}.
 */
@Deprecated
public class VimContext {
   /**
    * The only state, never reassigned after construction. Each forwarding method dereferences it,
    * so a null passed to the constructor only shows up as a NullPointerException on the first
    * forwarded call.
    */
   private com.vmware.ph.phservice.common.vim.VimContext _wrappedVimContext;

   /**
    * Stores the given reference without a null check or a copy, so this wrapper and its creator
    * share one context instance.
    */
   public VimContext(com.vmware.ph.phservice.common.vim.VimContext wrappedVimContext) {
      _wrappedVimContext = wrappedVimContext;
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#setVimThumbprintVerifier(ThumbprintVerifier)}
    */
   public void setVimThumbprintVerifier(ThumbprintVerifier vimThumbprintVerifier) {
      // Setters return nothing and write straight into the wrapped context. A value set here is
      // what the wrapped getters, and any other wrapper around the same instance, will return.
      _wrappedVimContext.setVimThumbprintVerifier(vimThumbprintVerifier);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#setVcVersionClass(Class)}
    */
   public void setVcVersionClass(Class<?> vcVersionClass) {
      _wrappedVimContext.setVcVersionClass(vcVersionClass);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#setApplianceLocal(boolean)}
    */
   public void setApplianceLocal(boolean isApplianceLocal) {
      _wrappedVimContext.setApplianceLocal(isApplianceLocal);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#setApplianceCredentialsProvider(ApplianceCredentialsProvider)}
    */
   public void setApplianceCredentialsProvider(ApplianceCredentialsProvider applianceCredentialsProvider) {
      _wrappedVimContext.setApplianceCredentialsProvider(applianceCredentialsProvider);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#setApplianceDeploymentNodeType(com.vmware.ph.phservice.common.cis.appliance.DeploymentNodeTypeReader.DeploymentNodeType)}
    */
   public void setApplianceDeploymentNodeType(DeploymentNodeTypeReader.DeploymentNodeType applianceDeploymentNodeType) {
      _wrappedVimContext.setApplianceDeploymentNodeType(applianceDeploymentNodeType);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getSsoTokenProvider()}
    */
   public SsoTokenProvider getSsoTokenProvider() {
      return _wrappedVimContext.getSsoTokenProvider();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getLookupClientBuilder(boolean)}
    */
   public LookupClientBuilder getLookupClientBuilder(boolean tryToDetermineSuitableVersion) {
      // The flag is passed through untouched; this wrapper adds no version handling of its own.
      return _wrappedVimContext.getLookupClientBuilder(tryToDetermineSuitableVersion);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getVcClientBuilder()}
    */
   public VcClientBuilder getVcClientBuilder() {
      return _wrappedVimContext.getVcClientBuilder();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getVcClientBuilder(boolean)}
    */
   public VcClientBuilder getVcClientBuilder(boolean tryToDetermineSuitableVersion) {
      // Both getVcClientBuilder overloads call the matching overload on the wrapped context. Any
      // default the no-argument form applies is decided there, not in this class.
      return _wrappedVimContext.getVcClientBuilder(tryToDetermineSuitableVersion);
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getVcInstanceUuid()}
    */
   public String getVcInstanceUuid() {
      return _wrappedVimContext.getVcInstanceUuid();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getVcSdkUri()}
    */
   public URI getVcSdkUri() {
      return _wrappedVimContext.getVcSdkUri();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getVcNodeId()}
    */
   public String getVcNodeId() {
      return _wrappedVimContext.getVcNodeId();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getLookupSdkUri()}
    */
   public URI getLookupSdkUri() {
      return _wrappedVimContext.getLookupSdkUri();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getVimTrustedStore()}
    */
   public KeyStore getVimTrustedStore() {
      return _wrappedVimContext.getVimTrustedStore();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getThumprintVerifier()}
    */
   public ThumbprintVerifier getThumprintVerifier() {
      return _wrappedVimContext.getThumprintVerifier();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getApplianceContext()}
    */
   public ApplianceContext getApplianceContext() {
      return _wrappedVimContext.getApplianceContext();
   }

   /**
    * @see {@link com.vmware.ph.phservice.common.vim.VimContext#getCisContext()}
    */
   public CisContext getCisContext() {
      return _wrappedVimContext.getCisContext();
   }

   /**
    * The only member that hands back the wrapped object instead of forwarding a call. This lets
    * callers move to the newer API while keeping the same underlying state. It returns null if the
    * constructor was given null.
    */
   public com.vmware.ph.phservice.common.vim.VimContext getWrappedVimContext() {
      return _wrappedVimContext;
   }
}
