/*
 * Checks the fixed appliance paths, the bundle path made from collector, kind, name and extension,
 * and the date format.
 */
package com.vmware.ph.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileSystemLayoutTest {

   @Test
   void applianceLayoutNamesItsFoldersAndReadsTheLogFolderFromItsResource() {
      FileSystemLayout layout = FileSystemLayout.virtualApplianceLayout;
      assertEquals(new File("/etc/vmware-phonehome/keys/solution-id.jks"), layout.getSolutionIdKeyStore());
      assertEquals(new File("/storage/download/c1/logs/b1.tgz"), layout.getBundleName("c1", "logs", "b1", "tgz"));
      assertEquals(new File("/var/log/vmware-phonehome"), layout.getLogsFolder());
      // 25 hours plus 2 minutes after the epoch is 1970-01-02 01:02. The expected text implies
      // that the time is rendered in UTC as year-month-day-hourminute.
      assertEquals("1970-01-02-0102", layout.formatDate(25 * 3600_000L + 120_000L));
   }
}
