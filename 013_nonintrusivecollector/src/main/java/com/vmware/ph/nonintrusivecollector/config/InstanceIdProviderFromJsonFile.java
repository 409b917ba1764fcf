/*
 * Returns an instance id kept as a JSON string in a file inside the given folder, and generates
 * and stores a new one when none can be read. readInstanceId and saveInstanceId take one lock
 * shared by every instance, so within a JVM a read-or-generate never interleaves with a write.
 */
package com.vmware.ph.nonintrusivecollector.config;

import com.vmware.ph.common.JacksonSerializer;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Reads a JSON file named InstanceId.json from a folder and obtains the value persisted on this file.
 * If the file does not exist, creates and writes an new instanceId value.
 */
public class InstanceIdProviderFromJsonFile implements InstanceIdProvider {

   public InstanceIdProviderFromJsonFile(File folder) {
      this.folder = folder;
   }

   private final Logger log = LoggerFactory.getLogger(getClass());

   private final File folder;

   private static final String fileName = "InstanceId";
   /**
    * Static, so even instances pointed at different folders run these steps one at a time.
    */
   private static final Object lockInstanceId = new Object();

   @Override
   public String readInstanceId() {
      String instanceId = null;
      synchronized (lockInstanceId) {
         final JacksonSerializer jacksonSerializer = new JacksonSerializer();
         try {
            instanceId = jacksonSerializer.readObject(fileName, folder, String.class);
         } catch (final Exception e) {
            final String msg = "Cannot read InstanceId.json from folder " + folder.getAbsolutePath()
                  + ". I'll generate a new value and will try writing it to the specified location.";
            log.warn(msg);
         }
         // Reached when reading threw or returned null; a random UUID with its four dashes removed
         // leaves 32 hex characters.
         if (null == instanceId) {
            String generated = UUID.randomUUID().toString();
            generated = generated.replace("-", "");
            // The lock is already held here; monitors are reentrant, so saveInstanceId enters its
            // own synchronized block without waiting.
            saveInstanceId(generated);
            instanceId = generated;
         }
      }
      return instanceId;
   }

   public void saveInstanceId(String instanceId) {
      synchronized (lockInstanceId) {
         log.info("Writing new instanceId " + instanceId);
         new JacksonSerializer().writeObject(fileName, folder, instanceId);
      }
   }
}
