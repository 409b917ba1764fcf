/*
 * Creates java.io.File objects through an overridable instance method instead of a direct
 * constructor call.
 */
package com.vmware.ph.client.common;

import java.io.File;

public class FileSystemOperationsWrapper {

   public File createFileObject(String filePath) {
      return new File(filePath);
   }
}
