/*
 * Checks that the appender writes a file named with a date-pattern suffix and prunes older files
 * of the same base name down to maxHistory. It also checks that unrelated names are left alone and
 * that a dot in a directory name does not split the file name. Each log call uses a new
 * LoggerContext and starts and stops the appender once.
 */
package com.vmware.vcan.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

class TimestampedFileAppenderTest {

   private static void log(File file) {
      LoggerContext context = new LoggerContext();
      TimestampedFileAppender appender = new TimestampedFileAppender();
      appender.setContext(context);
      appender.setDatePattern("yyyyMMdd'T'HHmmss");
      appender.setFile(file.getPath());
      appender.setMaxHistory(2);
      PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setContext(context);
      encoder.setPattern("%msg");
      encoder.start();
      appender.setEncoder(encoder);
      appender.start();
      appender.stop();
   }

   @Test
   void writesATimestampedFileAndKeepsMaxHistoryFiles(@TempDir File dir) throws Exception {
      // Creates three older files with suffixes 20200101 to 20200103 and modification times of
      // 1,000,000, 2,000,000 and 3,000,000 ms, so the 20200103 file is the newest.
      for (int i = 1; i <= 3; i++) {
         File old = new File(dir, "app-2020010" + i + "T000000.log");
         Files.write(old.toPath(), new byte[] { 1 });
         old.setLastModified(1_000_000L * i);
      }
      // another program's logs that only start alike
      Files.write(new File(dir, "app-server.log").toPath(), new byte[] { 1 });
      Files.write(new File(dir, "application.log").toPath(), new byte[] { 1 });
      log(new File(dir, "app.log"));

      String[] files = dir.list();
      Arrays.sort(files);
      // maxHistory 2 counts the file just written, so only the newest old file is kept beside it,
      // plus the two unrelated files.
      assertEquals(4, files.length, Arrays.toString(files));
      assertEquals("app-20200103T000000.log", files[0]);
      assertTrue(files[1].matches("app-\\d{8}T\\d{6}\\.log"), files[1]);
      assertEquals(Arrays.asList("app-server.log", "application.log"), Arrays.asList(files).subList(2, 4));
      assertFalse(new File(dir, "app-20200101T000000.log").exists());

      // a dot in a directory name with no suffix on the file name
      File dotted = new File(dir, "logs.d");
      dotted.mkdir();
      // Without a suffix the timestamp goes after the whole name, giving app-<timestamp>, not a
      // split at the dot in logs.d.
      log(new File(dotted, "app"));
      String[] inDotted = dotted.list();
      assertEquals(1, inDotted.length);
      assertTrue(inDotted[0].matches("app-\\d{8}T\\d{6}"), inDotted[0]);
   }
}
