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

   @Test
   void writesATimestampedFileAndKeepsMaxHistoryFiles(@TempDir File dir) throws Exception {
      for (int i = 1; i <= 3; i++) {
         File old = new File(dir, "app-2020010" + i + "T000000.log");
         Files.write(old.toPath(), new byte[] { 1 });
         old.setLastModified(1_000_000L * i);
      }
      LoggerContext context = new LoggerContext();
      TimestampedFileAppender appender = new TimestampedFileAppender();
      appender.setContext(context);
      appender.setDatePattern("yyyyMMdd'T'HHmmss");
      appender.setFile(new File(dir, "app.log").getPath());
      appender.setMaxHistory(2);
      PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setContext(context);
      encoder.setPattern("%msg");
      encoder.start();
      appender.setEncoder(encoder);
      appender.start();
      appender.stop();

      String[] files = dir.list();
      Arrays.sort(files);
      assertEquals(2, files.length, Arrays.toString(files));
      assertEquals("app-20200103T000000.log", files[0]);
      assertTrue(files[1].matches("app-\\d{8}T\\d{6}\\.log"), files[1]);
      assertFalse(new File(dir, "app-20200101T000000.log").exists());
   }
}
