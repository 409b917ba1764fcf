package com.vmware.ph.client.upload.impl;

import com.vmware.ph.client.upload.RetryStrategy;

public class ExponentialDelayRetryStrategy implements RetryStrategy {

   private final int maxNumOfAttempts;
   
   private final long fixedDelay;
   
   private final double scale;
   
   private final double base;
   
   public ExponentialDelayRetryStrategy() {
      this(5);
   }
   
   /**
    * Defaults to an exponential retry delay of scale*base^attemptNumber starting with 1 minute.
    * @param maxNumOfAttempts
    * The maximum number of attempts to perform an action until
    * {@linkplain #calculateNextRetryDelay(int) success}.
    */
   public ExponentialDelayRetryStrategy(int maxNumOfAttempts) {
      this(maxNumOfAttempts, 0L, 60000.0, 2.0);   
   }
   
   /**
    * Defines an exponential retry delay of fixedDelay+scale*base^attemptNumber.
    * @param maxNumOfAttempts
    * The maximum number of attempts to perform an action until
    * {@linkplain #calculateNextRetryDelay(int) success}.
    */
   public ExponentialDelayRetryStrategy(int maxNumOfAttempts, long fixedDelay, double scale, double base) {
      this.maxNumOfAttempts = maxNumOfAttempts;
      this.fixedDelay = fixedDelay;
      this.scale = scale;
      this.base = base;
      if (maxNumOfAttempts < 0) {
         throw new IllegalArgumentException("Number of retry attempts cannot be negative.");
      }
   }
   
   @Override
   public long calculateNextRetryDelay(int attemptNum) {
      if (attemptNum >= maxNumOfAttempts) {
         return -1 * maxNumOfAttempts;
      }
      return fixedDelay + (long) (scale*Math.pow(base, attemptNum));
   }
}
