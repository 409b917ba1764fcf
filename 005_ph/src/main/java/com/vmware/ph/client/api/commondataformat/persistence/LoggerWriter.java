/*
 * Adapts a character Writer onto a dedicated logback logger, so serialized payload text lands in
 * the audit file unchanged. Written characters collect in a 1024-character buffer. Each flush
 * sends the buffered text as one info event, and the "%msg" pattern adds nothing around it. The
 * constructor builds the logger and its plain or rolling appender from the config. Close flushes
 * the rest, stops the appenders, and makes later writes and flushes throw IOException.
 */
package com.vmware.ph.client.api.commondataformat.persistence;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import com.vmware.ph.common.audit.AuditFileConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * LoggerWriter implementation is using Logback and SLF4J to log the payloads to the audit file.
 */
public class LoggerWriter extends Writer {

   static final int BUFFER_SIZE = 1024;
   private char buffer[] = new char[BUFFER_SIZE];
   /**
    * Number of valid characters at the start of buffer, kept between 0 and BUFFER_SIZE.
    */
   private int counter = 0;

   private static CustomLogFactory LOG_FACTORY =
         new CustomLogFactory();

   private final Logger logWriter;
   private boolean isClosed = false;

   public LoggerWriter(AuditFileConfig config) {
      this.logWriter = LOG_FACTORY.createLog(config);
   }

   @Override
   public void write(char[] cbuf, int off, int len) throws IOException {
      // lock is the Writer's inherited lock, shared by write, flush and close, so a flush cannot
      // interleave with a partial copy.
      synchronized (lock) {
         if (isClosed) {
            throw new IOException("Writing to closed stream.");
         }

         // Fills the buffer and flushes until the rest fits. For example, with counter 1000 and
         // len 100, 24 characters are copied and flushed, then the remaining 76 start a fresh
         // buffer.
         while (len > BUFFER_SIZE - counter) {
            System.arraycopy(cbuf, off, buffer, counter, BUFFER_SIZE - counter);
            off = off + BUFFER_SIZE - counter;
            len = len - (BUFFER_SIZE - counter);
            counter = BUFFER_SIZE;
            flush();
         }

         System.arraycopy(cbuf, off, buffer, counter, len);
         counter += len;
      }
   }

   @Override
   public void flush() throws IOException {
      synchronized (lock) {
         if (isClosed) {
            throw new IOException("Flushing closed stream.");
         }

         // With an empty buffer this still logs an empty message, which adds nothing to the file
         // under the %msg pattern.
         logWriter.info(new String(buffer, 0, counter));
         buffer = new char[BUFFER_SIZE];
         counter = 0;
      }
   }

   @Override
   public void close() throws IOException {
      synchronized (lock) {
         // a second close does nothing
         if (isClosed) {
            return;
         }
         // Must come before detaching, since the flushed event needs the appender still attached.
         flush();
         logWriter.detachAndStopAllAppenders();
         isClosed = true;
      }
   }

   /**
    * Factory class that dynamically builds the logback logger used for writing to the audit file,
    * with either a plain or a rolling file appender.
    */
   static class CustomLogFactory {
      public Logger createLog(AuditFileConfig config) {
         LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
         FileAppender<ILoggingEvent> appender = null;
         // Rotation selects a size-triggered rolling appender; otherwise a plain appender writes
         // to the single configured path.
         if (config.isEnableRotation()) {
            appender = this.createFileRotationAppender(loggerContext, config);
         } else {
            appender = this.createSimpleFileAppender(loggerContext, config.getFilePath());
         }
         return this.createLogger(config.getFilePath(), loggerContext, appender);
      }

      private FileAppender<ILoggingEvent> createFileRotationAppender(LoggerContext context, AuditFileConfig config) {
         String filePath = config.getFilePath();
         RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();

         rfAppender.setContext(context);
         rfAppender.setName("LoggerWriterFileAppenderWithRotation");
         rfAppender.setFile(filePath);

         FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
         rollingPolicy.setMinIndex(1);
         rollingPolicy.setMaxIndex(config.getMaxHistory());
         rollingPolicy.setContext(context);
         rollingPolicy.setParent(rfAppender);
         rollingPolicy.setFileNamePattern(filePath + ".%i");
         rollingPolicy.start();

         SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy =
               new SizeBasedTriggeringPolicy<ILoggingEvent>();
         triggerPolicy.setMaxFileSize(FileSize.valueOf(config.getMaxFileSize()));
         triggerPolicy.setContext(context);
         triggerPolicy.start();

         rfAppender.setRollingPolicy(rollingPolicy);
         rfAppender.setTriggeringPolicy(triggerPolicy);

         return rfAppender;
      }

      private FileAppender<ILoggingEvent> createSimpleFileAppender(LoggerContext context, String filePath) {
         FileAppender<ILoggingEvent> fAppender = new FileAppender<ILoggingEvent>();
         fAppender.setContext(context);
         fAppender.setName("LoggerWriterFileAppenderNoRotation");
         fAppender.setFile(filePath);
         return fAppender;
      }

      private Logger createLogger(String filePath, LoggerContext loggerContext,
            FileAppender<ILoggingEvent> fAppender) {
         PatternLayoutEncoder encoder = this.createEncoder(loggerContext);
         encoder.start();
         fAppender.setEncoder(encoder);
         fAppender.start();

         // Appending the current time and a count gives each writer its own logger name, so appenders
         // attached by earlier writers on the same path are not picked up.
         Logger logbackLogger = loggerContext.getLogger("PayloadPersistenceWriter-" + filePath
               + System.currentTimeMillis() + "-" + LOGGER_COUNT.incrementAndGet());
         // Non-additive, so payload text goes only to the audit file and not to appenders of
         // ancestor loggers such as the root.
         logbackLogger.setAdditive(false);
         logbackLogger.addAppender(fAppender);

         return logbackLogger;
      }

      private static final AtomicLong LOGGER_COUNT = new AtomicLong();

      private PatternLayoutEncoder createEncoder(LoggerContext loggerContext) {
         PatternLayoutEncoder encoder = new PatternLayoutEncoder();
         encoder.setContext(loggerContext);
         encoder.setPattern("%msg");
         return encoder;
      }
   }
}
