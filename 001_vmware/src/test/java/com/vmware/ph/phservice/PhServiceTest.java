/*
 * Checks two proxy providers, and the collector agent's identity and storage folder. The providers
 * are lambdas that record each call in a shared list, which shows which providers were asked and
 * in what order. The same list then counts the calls made through the property-controlled wrapper.
 * The second test sets and clears the PS_BASEDIR system property, then restores its earlier value
 * so that other tests in the same JVM see it unchanged.
 */
package com.vmware.ph.phservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.phservice.collector.core.DefaultCollectorAgentProvider;
import com.vmware.ph.phservice.proxy.CompositeProxySettingsProvider;
import com.vmware.ph.phservice.proxy.PropertyControlledProxySettingsProviderWrapper;

class PhServiceTest {

   @Test
   void compositeAnswersWithTheFirstProxyAndTheWrapperOnlyWhileAllowed() {
      ProxySettings proxy = new ProxySettings("proxy.local", 3128, null, null);
      // Both the composite check and the wrapper check append to this log, so its size at the end
      // counts every delegated call.
      List<String> asked = new ArrayList<>();
      ProxySettingsProvider none = config -> {
         asked.add("none");
         return null;
      };
      ProxySettingsProvider found = config -> {
         asked.add("found");
         return proxy;
      };
      // The third provider is none again, but the log holds only two entries: the composite stops
      // at the first non-null answer and never asks the third.
      ProxySettingsProvider composite = new CompositeProxySettingsProvider(Arrays.asList(none, found, none));
      assertSame(proxy, composite.getProxySettings(new HttpConnectionConfig()));
      assertEquals(Arrays.asList("none", "found"), asked);

      assertSame(proxy, new PropertyControlledProxySettingsProviderWrapper(found, null).getProxySettings(null));
      assertSame(proxy, new PropertyControlledProxySettingsProviderWrapper(found, true).getProxySettings(null));
      assertNull(new PropertyControlledProxySettingsProviderWrapper(found, false).getProxySettings(null));
      // The null and true wrappers each asked found once, which with the two composite calls makes
      // four; the false wrapper answered null without delegating.
      assertEquals(4, asked.size());
   }

   @Test
   void collectorAgentIdAndStorageDirectory() {
      DefaultCollectorAgentProvider agent = new DefaultCollectorAgentProvider("coll", "inst");
      assertEquals("coll", agent.getCollectorAgentId().getCollectorId());
      assertEquals("inst", agent.getCollectorAgentId().getCollectorInstanceId());

      // Saved so that the finally block can restore the property, or clear it when it was unset
      // before.
      String previous = System.getProperty("PS_BASEDIR");
      try {
         System.clearProperty("PS_BASEDIR");
         // With PS_BASEDIR unset, the storage directory falls back to the JVM temporary folder.
         assertEquals(System.getProperty("java.io.tmpdir"), StorageUtils.getStorageDirectory());
         System.setProperty("PS_BASEDIR", "/storage/ph");
         assertEquals("/storage/ph", StorageUtils.getStorageDirectory());
      } finally {
         if (previous == null) {
            System.clearProperty("PS_BASEDIR");
         } else {
            System.setProperty("PS_BASEDIR", previous);
         }
      }
   }
}
