/*
 * Saves and loads the single ServiceRegistryConfiguration in the program settings folder of the
 * given FileSystemLayout, through JacksonSerializer.
 */
package com.vmware.ph.common.vsphere;

import com.vmware.ph.common.FileSystemLayout;
import com.vmware.ph.common.JacksonSerializer;

import java.io.File;

public class ServiceRegistryConfigSerializer {

   private final FileSystemLayout layout;

   public ServiceRegistryConfigSerializer(FileSystemLayout layout) {
      this.layout = layout;
   }

   public void save(ServiceRegistryConfiguration registryConfiguration) {

      File targetDir = layout.getProgramSettingsFolder();
      // The key is the class's simple name, "ServiceRegistryConfiguration"; load builds it the
      // same way, and the two must match for load to find what save wrote.
      String key = ServiceRegistryConfiguration.class.getSimpleName();
      new JacksonSerializer().writeObject(key, targetDir, registryConfiguration);
   }

   public ServiceRegistryConfiguration load() {
      File targetDir = layout.getProgramSettingsFolder();
      String key = ServiceRegistryConfiguration.class.getSimpleName();
      return new JacksonSerializer().readObject(
            key, targetDir, ServiceRegistryConfiguration.class);
   }
}
