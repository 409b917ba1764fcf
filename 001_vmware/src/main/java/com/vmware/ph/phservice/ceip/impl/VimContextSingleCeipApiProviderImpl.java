/*
 * Adapts a legacy vimcommon VimContextProvider to the common VimContextProvider interface and
 * builds a VcCeipApiProviderImpl on top of that adapter. getCeipApi and close are forwarded to
 * that provider.
 */
package com.vmware.ph.phservice.ceip.impl;

import com.vmware.ph.phservice.ceip.CeipApi;
import com.vmware.ph.phservice.ceip.CeipApiProvider;
import com.vmware.ph.phservice.common.vim.VimContext;
import com.vmware.ph.phservice.provider.vimcommon.VimContextProvider;

/**
 * Implementation of <code>CeipApiProvider</code> for a legacy
 * <code>VimContextProvider</code>, delegating to a <code>VcCeipApiProviderImpl</code>.
 */
@Deprecated
public class VimContextSingleCeipApiProviderImpl implements CeipApiProvider {
   /**
    * Set once in the constructor; it holds the whole delegation chain down to CeipApiProviderImpl.
    */
   private VcCeipApiProviderImpl _vcCeipApiProvider;

   public VimContextSingleCeipApiProviderImpl(VimContextProvider vimContextProvider) {
      final LegacyVimContextProviderAdapter legacyVimContextProviderAdapter =
              new LegacyVimContextProviderAdapter(vimContextProvider);
      _vcCeipApiProvider = new VcCeipApiProviderImpl(legacyVimContextProviderAdapter);
   }

   @Override
   public CeipApi getCeipApi() {
      return _vcCeipApiProvider.getCeipApi();
   }

   @Override
   public void close() {
      _vcCeipApiProvider.close();
   }

   @Override
   // NOTE: Does not release the given <code>ceipApi</code> object.
   public void releaseCeipApi(CeipApi ceipApi) {}

   /**
    * Bridges the two VimContextProvider interfaces so that the legacy provider can feed
    * VcCeipApiProviderImpl.
    */
   private static class LegacyVimContextProviderAdapter
           implements com.vmware.ph.phservice.common.vim.VimContextProvider {
      private final com.vmware.ph.phservice.provider.vimcommon.VimContextProvider
                  _legacyVimContextProvider;

      public LegacyVimContextProviderAdapter(
              com.vmware.ph.phservice.provider.vimcommon.VimContextProvider vimContextProvider) {
         _legacyVimContextProvider = vimContextProvider;
      }

      @Override
      public VimContext getVimContext() {
         // Each call asks the legacy provider for its context and unwraps it, so a null legacy
         // context throws NullPointerException here.
         return _legacyVimContextProvider.getVimContext().getWrappedVimContext();
      }
   }
}
