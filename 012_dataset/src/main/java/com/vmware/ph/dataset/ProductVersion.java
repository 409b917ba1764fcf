/*
 * Parses a version string once into an int array and compares versions position by position.
 * Positions past the shorter array count as 0, so 6.7 equals 6.7.0. equals and hashCode follow
 * compareTo, and toString returns the trimmed text.
 */
package com.vmware.ph.dataset;

import java.util.Arrays;

/**
 * A product version of dot-separated numbers, such as 5.5.0; versions compare number by number, a missing number
 * counting as 0.
 */
public final class ProductVersion implements Comparable<ProductVersion> {

   private final String version;
   private final int[] numbers;

   /**
    * @throws IllegalArgumentException if the version is not dot-separated numbers
    */
   public ProductVersion(String version) {
      // The trimmed text must be digits with single dots between; null, empty, 6..7 and a trailing
      // dot are refused.
      if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
         throw new IllegalArgumentException("Not a product version: " + version);
      }
      this.version = version.trim();
      String[] parts = this.version.split("\\.");
      this.numbers = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         // A part too large for int makes parseInt throw NumberFormatException, which is an
         // IllegalArgumentException.
         numbers[i] = Integer.parseInt(parts[i]);
      }
   }

   @Override
   public int compareTo(ProductVersion other) {
      for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
         int difference = Integer.compare(number(i), other.number(i));
         if (difference != 0) {
            return difference;
         }
      }
      return 0;
   }

   private int number(int i) {
      return i < numbers.length ? numbers[i] : 0;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ProductVersion && compareTo((ProductVersion) o) == 0;
   }

   @Override
   public int hashCode() {
      int last = numbers.length;
      // Trailing zeros are dropped first, so 6.7.0 hashes like 6.7, in line with equals.
      while (last > 0 && numbers[last - 1] == 0) {
         last--;
      }
      return Arrays.hashCode(Arrays.copyOf(numbers, last));
   }

   @Override
   public String toString() {
      return version;
   }
}
