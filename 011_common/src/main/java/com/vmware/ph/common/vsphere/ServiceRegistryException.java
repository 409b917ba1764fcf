/*
 * A checked exception with a message and an optional underlying cause, raised when reading the
 * service registry fails.
 */
package com.vmware.ph.common.vsphere;

/**
 * The service registry could not be read.
 */
public class ServiceRegistryException extends Exception {

   private static final long serialVersionUID = 1L;

   public ServiceRegistryException(String message) {
      super(message);
   }

   public ServiceRegistryException(String message, Throwable cause) {
      super(message, cause);
   }
}
