/*
 * Wraps a CeipApiProviderImpl built from the given VimContextProvider, and forwards getCeipApi,
 * releaseCeipApi and close to it unchanged.
 */
package com.vmware.ph.phservice.ceip.impl;

import com.vmware.ph.phservice.ceip.CeipApi;
import com.vmware.ph.phservice.ceip.CeipApiProvider;
import com.vmware.ph.phservice.common.vim.VimContextProvider;

/**
 * Implementation of <code>CeipApiProvider</code> that delegates to a
 * <code>CeipApiProviderImpl</code>.
 */
public class VcCeipApiProviderImpl implements CeipApiProvider {
   /**
    * Sole delegate, created once in the constructor; every CeipApi handed out here comes from it
    * and is released back through it.
    */
   private final CeipApiProvider _ceipApiProvider;

   public VcCeipApiProviderImpl(VimContextProvider vimContextProvider) {
      _ceipApiProvider = new CeipApiProviderImpl(vimContextProvider, null);
   }

   @Override
   public CeipApi getCeipApi() {
      return _ceipApiProvider.getCeipApi();
   }

   @Override
   public void close() {
      _ceipApiProvider.close();
   }

   @Override
   public void releaseCeipApi(CeipApi ceipApi) {
      _ceipApiProvider.releaseCeipApi(ceipApi);
   }
}
