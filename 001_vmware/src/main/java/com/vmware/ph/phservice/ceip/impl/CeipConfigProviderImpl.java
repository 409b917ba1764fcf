package com.vmware.ph.phservice.ceip.impl;

import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.phservice.ceip.CeipApi;
import com.vmware.ph.phservice.ceip.CeipApiProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of <code>CeipConfigProvider</code> that relies on injected
 * instances of <code>CeipApiProvider</code> and <code>CeipApi</code>
 * for accessing the global CEIP consent configuration.
 */
public class CeipConfigProviderImpl implements CeipConfigProvider {

   private final static Log _log = LogFactory.getLog(CeipConfigProviderImpl.class);
   private final List<CeipApiProvider> _ceipApiProviders;

   public CeipConfigProviderImpl(CeipApiProvider ceipApiProvider) {
      _ceipApiProviders = new ArrayList<CeipApiProvider>(1);
      _ceipApiProviders.add(ceipApiProvider);
   }

   public CeipConfigProviderImpl(List<CeipApiProvider> ceipApiProviders) {
      _ceipApiProviders = ceipApiProviders;
   }

   @Override
   public boolean isCeipEnabled() {
      boolean ceipEnabled = false;
      for (CeipApiProvider ceipApiProvider : _ceipApiProviders) {
         CeipApi ceipApi = ceipApiProvider.getCeipApi();
         if (ceipApi == null) {
            // No CeipApi from this provider, so search for the next CeipApi object.
            continue;
         }
         try {
            ceipEnabled = getIsConsentAccepted(ceipApi);
         } finally {
            ceipApiProvider.releaseCeipApi(ceipApi);
         }
         break;
      }
      return ceipEnabled;
   }

   private static boolean getIsConsentAccepted(CeipApi ceipApi) {
      // The consent is read with this class's ClassLoader set as the thread's
      // context ClassLoader; the original one is restored afterwards.
      final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

      try {
         Thread.currentThread().setContextClassLoader(CeipConfigProviderImpl.class.getClassLoader());

         final boolean ceipEnabled = ceipApi.isConsentAccepted();
         if (_log.isDebugEnabled()) {
            _log.debug("ceipEnabled read from db: " + ceipEnabled);
         }
         return ceipEnabled;
      } finally {
         Thread.currentThread().setContextClassLoader(originalClassLoader);
      }
   }
}
