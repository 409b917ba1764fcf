package com.vmware.ph.client.upload;

/**
 * A strategy for progressively increasing the time between retries to avoid
 * overloading resources.
 */
public interface RetryStrategy {

    /**
    * Calculate the next retry delay.
    * @param attemptNum
    * The attempt number. The first attempt number is 0 and not 1.
    * @return
    * The next delay in milliseconds, or a negative number (the max number of
    * attempts * -1) if the max attempts have elapsed, or 0 if we can try
    * again immediately.
    */
    long calculateNextRetryDelay(int attemptNum);
}
