/*
 * Checks Aggregator.ResultBasedUploadCriteria: after signalFailure, isMet stays false for a
 * cooldown that ends, grows with repeated failures, and starts again from its base after
 * signalSuccess.
 */
package com.vmware.ph.client.api.impl.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CooldownTest {

   @Test
   void aFailedUploadStartsACooldownThatGrowsAndSuccessEnds() throws Exception {
      // The expected values below give 300 ms after one failure and 600 after two.
      Aggregator.ResultBasedUploadCriteria criteria = new Aggregator.ResultBasedUploadCriteria(1, 300, 1d);
      assertTrue(criteria.isMet());
      criteria.signalFailure();
      assertFalse(criteria.isMet());
      Thread.sleep(400);
      assertTrue(criteria.isMet());

      criteria.signalFailure();
      assertEquals(600, criteria.getNextCooldownDuration(2));
      assertFalse(criteria.isMet());
      criteria.signalSuccess();
      criteria.signalFailure();
      assertEquals(300, criteria.getNextCooldownDuration(1));
      assertFalse(criteria.isMet());
   }
}
