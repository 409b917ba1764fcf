/*
 * Keeps collector settings and phone-home server coordinates in one JSON file and serves them
 * through three configuration interfaces. Each getter rereads the whole file, so nothing is cached
 * and a change made by another process shows on the next call. Each setter rereads the file,
 * changes one field, writes a randomly named temp file beside it and atomically moves that over
 * the target. The write is retried while the file's modification time keeps changing.
 */
package com.vmware.ph.nonintrusivecollector.config;

import com.vmware.ph.common.JacksonSerializer;
import com.vmware.ph.utils.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesStore implements ScheduleConfigurationManager, UserCollectorConfig,
      PlatformServerPropertiesProvider {

   private static final Logger log = LoggerFactory.getLogger(PropertiesStore.class);

   protected static class Properties {
      /**
       * updatePropertiesWith ignores the returned object and writes the instance it passed in, so
       * a processor must change that instance in place.
       */
      public interface Processor {
         Properties process(@Nullable Properties props) throws Exception;
      }

      public boolean enabled;

      public boolean isEnabled() {
         return enabled;
      }

      public String getSchedule() {
         return schedule;
      }

      public long getTimestampOfLastSuccessfulCollection() {
         return timestampOfLastSuccessfulCollection;
      }

      public String getPhoneHomeServerHostname() {
         return phoneHomeServerHostname;
      }

      public int getPhoneHomeServerPort() {
         return phoneHomeServerPort;
      }

      public String getPhoneHomeServerApiPath() {
         return phoneHomeServerApiPath;
      }

      public long getScheduleCheckIntervalSeconds() {
         return scheduleCheckIntervalSeconds;
      }

      public long getUnexpectedErrorBackoffIntervalSeconds() {
         return unexpectedErrorBackoffIntervalSeconds;
      }

      /**
       * These defaults are also what read returns when the file can't be read: an empty schedule,
       * timestamp 0, and server settings from the system properties ph.server.hostname,
       * ph.server.port and ph.server.path. The port falls back to 443 when its property is unset
       * or not an integer.
       */
      public String schedule = "";
      public long timestampOfLastSuccessfulCollection;
      public String phoneHomeServerHostname = System.getProperty("ph.server.hostname", "vcsa.vmware.com");
      public int phoneHomeServerPort = Integer.getInteger("ph.server.port", 443);
      public String phoneHomeServerApiPath = System.getProperty("ph.server.path", "/ph");
      /**
       * Both intervals stay -1 until a setter stores a value, so readers must handle -1.
       */
      public long scheduleCheckIntervalSeconds = -1;
      public long unexpectedErrorBackoffIntervalSeconds = -1l;

   }
   
   private static final Random rnd = new Random();

   private final File propertiesFile;

   /**
    * Made absolute so that getParentFile is non-null even for a bare name like "x.json", which
    * keeps the temp file in the target's directory.
    */
   public PropertiesStore(File propertiesFile) {
      this.propertiesFile = propertiesFile.getAbsoluteFile();
   }

   /**
    * If the file is missing or unreadable, read returns defaults, so this yields false.
    */
   @Override
   public boolean isEnabled() {
      final Properties p = read();
      return p.enabled;
   }

   /**
    * Each setter passes a one-field mutator to updatePropertiesWith; every other field is
    * rewritten with what the file held at that moment.
    */
   @Override
   public void setEnabled(final boolean value) {
      updatePropertiesWith(new Properties.Processor() {
         @Override
         public Properties process(Properties p) {
            p.enabled = value;
            return p;
         }
      });
   }

   @Override
   public String getSchedule() {
      final Properties p = read();
      return p.schedule;
   }

   @Override
   public void setSchedule(final String value) {
      updatePropertiesWith(new Properties.Processor() {
         @Override
         public Properties process(Properties p) {
            p.schedule = value;
            return p;
         }
      });
   }

   @Override
   public long getTimestampOfLastCollection() {
      final Properties p = read();
      return p.timestampOfLastSuccessfulCollection;
   }

   @Override
   public void setTimestampOfLastCollection(final long timestamp) {
      updatePropertiesWith(new Properties.Processor() {
         @Override
         public Properties process(Properties p) {
            p.timestampOfLastSuccessfulCollection = timestamp;
            return p;
         }
      });
   }

   @Override
   public String getPhoneHomeServerHostname() {
      final Properties p = read();
      return p.phoneHomeServerHostname;
   }

   @Override
   public int getPhoneHomeServerPort() {
      final Properties p = read();
      return p.phoneHomeServerPort;
   }

   @Override
   public String getPhoneHomeServerApiPath() {
      final Properties p = read();
      return p.phoneHomeServerApiPath;
   }

   @Override
   public long getScheduleCheckInterval() {
      final Properties p = read();
      return p.scheduleCheckIntervalSeconds;
   }

   @Override
   public void setScheduleCheckInterval(final long seconds) {
      updatePropertiesWith(new Properties.Processor() {
         @Override
         public Properties process(Properties p) {
            p.scheduleCheckIntervalSeconds = seconds;
            return p;
         }
      });
   }

   @Override
   public long getUnexpectedErrorBackoffInterval() {
      final Properties p = read();
      return p.unexpectedErrorBackoffIntervalSeconds;
   }

   @Override
   public void setUnexpectedErrorBackoffInterval(final long seconds) {
      updatePropertiesWith(new Properties.Processor() {
         @Override
         public Properties process(Properties p) {
            p.unexpectedErrorBackoffIntervalSeconds = seconds;
            return p;
         }
      });
   }

   public void setPhoneHomeServerApiPath(final String apiPath) {
      updatePropertiesWith(new Properties.Processor() {
         @Override
         public Properties process(Properties p) throws Exception {
            p.phoneHomeServerApiPath = apiPath;
            return p;
         }
      });
   }

   /**
    * A missing file throws FileNotFoundException, which is an IOException, so first use without a
    * file yields defaults and logs a warning rather than failing.
    */
   private synchronized Properties read() {
      Properties props = null;
      try {
         props = new JacksonSerializer().readValue(new FileInputStream(propertiesFile), Properties.class);
      } catch (final IOException e) {
         log.warn("Failed reading data from " + propertiesFile.getAbsolutePath()
               + ". Returning default properties. Reason: " + e);
         props = getDefaultProperties();
      }
      return props;
   }

   protected Properties getDefaultProperties() {
      return new Properties();
   }

   /**
    * Repeats the processor until the target's lastModified is unchanged across a pass, at most
    * 1000 times. If another process rewrites the file during pass one, pass two rereads the new
    * content and rewrites the temp copy. When the cap is reached, the last copy is used anyway.
    */
   private Properties atomicProcess(final Properties.Processor processor, Properties props) throws Exception {
      Properties res = props;
      // Try to serialize updates sent from different processes/threads, aka atomic update
      long lastModified = propertiesFile.lastModified();
      for (int i = 0; i < 1000; i++) {
         res = processor.process(props);

         final long modified = propertiesFile.lastModified();

         if (modified == lastModified) {
            break;
         }

         lastModified = modified;
      }

      return res;
   }

   /**
    * The temp file sits beside the target because ATOMIC_MOVE fails when the move can't be atomic,
    * as across file stores. Readers therefore see either the old content or the new, never a
    * partial write.
    */
   private synchronized void updatePropertiesWith(final Properties.Processor mutator) {
      String tempCopyName = propertiesFile.getName() + "." + Math.abs(rnd.nextLong()); 
      final File tempCopy = new File(propertiesFile.getParentFile(), tempCopyName);
      
      try {
         atomicProcess(new Properties.Processor() {
            @Override
            public Properties process(Properties p) throws Exception {
               // Rereading inside each pass makes a retry start from the latest content; the
               // nested synchronized read is fine because monitors are reentrant.
               final Properties props = read();
               mutator.process(props);

               // The stream closes before the move, so the copy is complete when it replaces the
               // target.
               try (final OutputStream outs = new FileOutputStream(tempCopy)) {
                  new JacksonSerializer().writeValue(outs, props);
               }

               return props;
            }
         }, null);
         Files.move(tempCopy.toPath(), propertiesFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      } catch (final Exception e) {
         final String msg = "Failed storing properties to " + propertiesFile.getAbsolutePath();
         Exceptions.logAsErrorAndThrow(log, msg, new IllegalStateException(msg, e));
      } finally {
         // After a successful move the temp name no longer exists and this does nothing; after a
         // failure it removes the leftover copy.
         tempCopy.delete();
      }
   }
}
