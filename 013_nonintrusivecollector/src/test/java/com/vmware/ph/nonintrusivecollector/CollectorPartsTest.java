/*
 * Tests several collector parts on their own: weekly schedule calculation and validation, a
 * properties-file store and a JSON instance-id file, manifest parsing with per-version host
 * sections, an XML round trip of an Extension, line removal by ScannerCleaner, and the proxy
 * option list. The tests that touch files work under the per-test temporary directory. The proxy
 * test changes JVM-wide system properties and clears them before it ends.
 */
package com.vmware.ph.nonintrusivecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.dataset.ProductVersion;
import com.vmware.ph.nonintrusivecollector.config.InstanceIdProviderFromJsonFile;
import com.vmware.ph.nonintrusivecollector.config.PropertiesStore;
import com.vmware.ph.nonintrusivecollector.manifest.Envelope;
import com.vmware.ph.nonintrusivecollector.manifest.ManifestHelper;
import com.vmware.ph.nonintrusivecollector.ph.ProxyProviderFactory;
import com.vmware.ph.nonintrusivecollector.ph.ProxySettingsWithOrigin;
import com.vmware.ph.nonintrusivecollector.serialization.VmodlFieldSerialization;
import com.vmware.vim.binding.vim.Extension;

class CollectorPartsTest {

   /**
    * JUnit gives each test a fresh directory, so the rt.properties files written by different
    * tests never see one another.
    */
   @TempDir
   File tmp;

   /**
    * Builds epoch milliseconds from a date with a 1-based month. It uses the calendar the
    * calculator itself builds for argument 0, so both sides of each comparison share its time
    * zone; utc(2024, 1, 6, 12, 0) sets month 0, day 6, 12:00.
    */
   private static long utc(int year, int month, int day, int hour, int minute) {
      Calendar c = new ScheduleCalculator().buildCalendarInTheRightTimezone(0);
      c.set(year, month - 1, day, hour, minute, 0);
      return c.getTimeInMillis();
   }

   @Test
   void schedulesFireAtTheNextMatchingWeekdayHourAndMinute() {
      ScheduleCalculator calculator = new ScheduleCalculator();
      // "1 10 30": Mondays at 10:30 UTC; 2024-01-06 is a Saturday, so the next fire wraps over Sunday.
      long saturday = utc(2024, 1, 6, 12, 0);
      // With the last run at utc(2024, 1, 6, 12, 0), the next fire is utc(2024, 1, 8, 10, 30); a
      // minute before it nothing is due, and a minute after it a run is due.
      assertEquals(utc(2024, 1, 8, 10, 30), calculator.getNextFireTime(saturday, "1 10 30").getTimeInMillis());
      assertFalse(calculator.isItTimeToFire(saturday, utc(2024, 1, 8, 10, 29), "1 10 30"));
      assertTrue(calculator.isItTimeToFire(saturday, utc(2024, 1, 8, 10, 31), "1 10 30"));
      // Once 11:00 on day 8 is past that day's 10:30, the next fire moves a full week ahead to day
      // 15.
      long mondayAfter = utc(2024, 1, 8, 11, 0);
      assertEquals(utc(2024, 1, 15, 10, 30), calculator.getNextFireTime(mondayAfter, "1 10 30").getTimeInMillis());
      // A last-run value of -1 makes a run due at once, though Saturday noon is not a scheduled
      // time.
      assertTrue(calculator.isItTimeToFire(-1, saturday, "1 10 30"));

      // Each string breaks one rule: two fields instead of three, hour 24, weekday 7, a
      // non-numeric weekday, or a double space. The second argument chooses between returning null
      // and throwing IllegalArgumentException.
      for (String bad : new String[] { "1 10", "1 24 0", "7 1 1", "x 1 1", "1  10 30" }) {
         assertNull(calculator.validateScheduleAndBuildCalendar(bad, false));
         assertThrows(IllegalArgumentException.class, () -> calculator.validateScheduleAndBuildCalendar(bad, true));
      }
      // Any generated random schedule must pass strict validation.
      assertNotNull(calculator.validateScheduleAndBuildCalendar(calculator.generateRandomSchedule(), true));
   }

   @Test
   void propertiesStoreKeepsSettingsAndDefaults() {
      // A store on a file that does not exist yet reports disabled, an empty schedule and port
      // 443.
      PropertiesStore store = new PropertiesStore(new File(tmp, "rt.properties"));
      assertFalse(store.isEnabled());
      assertEquals("", store.getSchedule());
      assertEquals(443, store.getPhoneHomeServerPort());
      store.setEnabled(true);
      store.setSchedule("3 4 5");
      store.setTimestampOfLastCollection(1234L);
      store.setScheduleCheckInterval(60);
      store.setPhoneHomeServerApiPath("/ph-test");
      // A second store on the same file sees every value set through the first, so the test
      // expects each setter to reach the file.
      PropertiesStore reread = new PropertiesStore(new File(tmp, "rt.properties"));
      assertTrue(reread.isEnabled());
      assertEquals("3 4 5", reread.getSchedule());
      assertEquals(1234L, reread.getTimestampOfLastCollection());
      assertEquals(60, reread.getScheduleCheckInterval());
      assertEquals("/ph-test", reread.getPhoneHomeServerApiPath());

      // The first read in an empty directory yields a generated id, and a new provider on the same
      // directory reads back that same id; saveInstanceId then replaces it.
      InstanceIdProviderFromJsonFile ids = new InstanceIdProviderFromJsonFile(tmp);
      String generated = ids.readInstanceId();
      assertEquals(generated, new InstanceIdProviderFromJsonFile(tmp).readInstanceId());
      ids.saveInstanceId("instance-7");
      assertEquals("instance-7", ids.readInstanceId());
   }

   @Test
   void manifestsPickTheEsxSectionOfTheHostVersion() {
      ManifestHelper helper = new ManifestHelper();
      // The entry with esxVersion "bad" sits beside a valid one, and neither lookup below picks
      // it; version 6.7 is expected to match the 6.7.0 entry.
      Envelope envelope = helper.deserializeManifest("{\"vcManifest\":{\"incldeAboutInfo\":true},"
            + "\"defaultEsxManifest\":{\"includeEsxCfgInfoXml\":true,\"manifests\":[\"System:Base\"]},"
            + "\"esxManifestForVersion\":[{\"esxVersion\":\"bad\",\"manifests\":[\"A:a\"]},"
            + "{\"esxVersion\":\"6.7.0\",\"manifests\":[\"B:b\"],\"fileFilterForIncluded\":[\"var/*\"]}]}");
      assertTrue(envelope.vcManifest.isIncldeAboutInfo());
      assertEquals("B:b", helper.getEsxManifest(envelope, new ProductVersion("6.7")).manifests[0]);
      // No entry matches 7.0.3, so the default section instance itself comes back.
      assertSame(envelope.defaultEsxManifest, helper.getEsxManifest(envelope, new ProductVersion("7.0.3")));
      assertEquals(List.of("var/*"), helper.getFileListFilter(helper.getEsxManifest(envelope, new ProductVersion("6.7.0")))
            .getIncludePatterns());
      // Malformed JSON yields null rather than an exception.
      assertNull(helper.deserializeManifest("{not json"));
   }

   @Test
   void extensionsTurnIntoXmlAndBack() {
      // The company name holds an ampersand, which has to survive escaping in XML and come back as
      // the same character.
      Extension extension = new Extension();
      extension.setKey("com.example.ext");
      extension.setVersion("1.2");
      extension.setCompany("Example & Co");
      String xml = VmodlFieldSerialization.serializeVmodlObject(extension, null);
      assertTrue(xml.contains("com.example.ext"), xml);
      Extension back = VmodlFieldSerialization.deserializeVmodlObject(xml, Extension.class, null);
      assertEquals("com.example.ext", back.getKey());
      assertEquals("1.2", back.getVersion());
      assertEquals("Example & Co", back.getCompany());
   }

   @Test
   void scannerCleanerDropsTheLinesWithItsWord() throws Exception {
      File file = new File(tmp, "esxcfg-info.xml");
      // Only the middle line holds the word, so only that line goes; the other lines keep their
      // order and their newlines.
      Files.write(file.toPath(), "<a>1</a>\n<password>x</password>\n<b>2</b>\n".getBytes(StandardCharsets.UTF_8));
      new ScannerCleaner("password").clean(file);
      assertEquals("<a>1</a>\n<b>2</b>\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      // A file that does not exist must not make clean throw.
      new ScannerCleaner("password").clean(new File(tmp, "missing.xml"));
   }

   @Test
   void theDirectConnectionIsTheFirstProxyOption() {
      // These system properties are global to the JVM, so the finally block clears them even when
      // an assertion fails.
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", "3128");
      try {
         List<ProxySettingsWithOrigin> options = new ArrayList<>(ProxyProviderFactory.getDefaultProvider(
               new PropertiesStore(new File(tmp, "rt.properties"))).getOptions());
         // The first option is null, meaning a direct connection; the second carries port 3128
         // from https.proxyPort.
         assertNull(options.get(0));
         assertEquals(3128, options.get(1).getPort());
      } finally {
         System.clearProperty("http.proxyHost");
         System.clearProperty("https.proxyHost");
         System.clearProperty("https.proxyPort");
      }
   }
}
