/*
 * Checks numeric ordering, equality across trailing zeros with equal hash codes, and rejection of
 * malformed strings.
 */
package com.vmware.ph.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProductVersionTest {

   @Test
   void versionsCompareNumberByNumberAndBadOnesAreRefused() {
      assertTrue(new ProductVersion("5.0.0").compareTo(new ProductVersion("6.7")) < 0);
      // 10.0 ranks above 9.9.9 because parts compare as numbers, not as text.
      assertTrue(new ProductVersion("10.0").compareTo(new ProductVersion("9.9.9")) > 0);
      assertEquals(new ProductVersion("6.7"), new ProductVersion("6.7.0"));
      assertEquals(new ProductVersion("6.7").hashCode(), new ProductVersion("6.7.0").hashCode());
      // Each bad string, null and empty included, must throw IllegalArgumentException.
      for (String bad : new String[] { null, "", "6.x", "6..7", "v6.7", "6.7." }) {
         assertThrows(IllegalArgumentException.class, () -> new ProductVersion(bad));
      }
   }
}
