package com.vmware.ph.common.settings;

import com.vmware.ph.common.SslTrustType;

/**
 * This class holds the configuration that is relevant to vCenter connections.
 */
public class VimConnectionConfig {
   /**
    * The trust type for VC connections.
    */
   private final SslTrustType trustTypeForVcConnections;

   /**
    * The capacity of the work queue in the VimConnectionPool.
    */
   private final Integer workQueueCapacity;

   /**
    * The core size of the thread pool in VimConnectionPool.
    */
   private final Integer coreThreadPoolSize;

   /**
    * The maximum size of the thread pool in VimConnectionPool.
    */
   private final Integer maxThreadPoolSize;

   /**
    * The connection timeout in milliseconds.
    */
   private final Integer maxConnectionTimeoutInMillis;

   /**
    * The time out interval for threads that have no work to do.
    */
   private final Integer maxThreadIdleTimeInSeconds;

   /**
    * The instances of this class should be configurable via instances of this provider.
    */
   public interface Provider {
      /**
       * Loads the vim connection configuration
       */
      VimConnectionConfig loadVimConnectionConfig();
   }

   /**
    * The default constructor
    */
   public VimConnectionConfig() {
      trustTypeForVcConnections = SslTrustType.TRUST_SERVER_CERTIFICATE;
      workQueueCapacity = 100;
      coreThreadPoolSize = 1;
      maxThreadPoolSize = 1;
      maxConnectionTimeoutInMillis = 2 * 60 * 1000;
      maxThreadIdleTimeInSeconds = 10;
   }

   /**
    * Constructor to initialize the member fields.
    */
   public VimConnectionConfig(SslTrustType trustTypeForVcConnections, int workQueueCapacity,
         int coreThreadPoolSize, int maxThreadPoolSize, int maxConnectionTimeoutInMillis,
         int maxThreadIdleTimeInSeconds) {
      this.trustTypeForVcConnections = trustTypeForVcConnections;
      this.workQueueCapacity = workQueueCapacity;
      this.coreThreadPoolSize = coreThreadPoolSize;
      this.maxThreadPoolSize = maxThreadPoolSize;
      this.maxConnectionTimeoutInMillis = maxConnectionTimeoutInMillis;
      this.maxThreadIdleTimeInSeconds = maxThreadIdleTimeInSeconds;
   }

   /**
    * Copies the given configuration, replacing the trust type.
    */
   public VimConnectionConfig(VimConnectionConfig vimConfig, SslTrustType trustType) {
      this(trustType,
           vimConfig.workQueueCapacity,
           vimConfig.coreThreadPoolSize,
           vimConfig.maxThreadPoolSize,
           vimConfig.maxConnectionTimeoutInMillis,
           vimConfig.maxThreadIdleTimeInSeconds);
   }

   /**
    * @return trustTypeForVcConnections
    */
   public SslTrustType getTrustTypeForVcConnections() {
      return trustTypeForVcConnections;
   }

   /**
    * @return workQueueCapacity
    */
   public int getWorkQueueCapacity() {
      return workQueueCapacity;
   }

   /**
    * @return coreThreadPoolSize
    */
   public int getCoreThreadPoolSize() {
      return coreThreadPoolSize;
   }

   /**
    * @return maxThreadPoolSize
    */
   public int getMaxThreadPoolSize() {
      return maxThreadPoolSize;
   }

   /**
    * @return maxConnectionTimeoutInMillis
    */
   public int getMaxConnectionTimeoutInMillis() {
      return maxConnectionTimeoutInMillis;
   }

   /**
    * @return maxThreadIdleTimeInSeconds
    */
   public int getMaxThreadIdleTimeInSeconds() {
      return maxThreadIdleTimeInSeconds;
   }
}
