/*
 * Value object of four include flags that are read through its getters. equals compares all four
 * flags and hashCode folds them in a fixed order. Two Vc objects with the same flags therefore
 * match as map keys and in Envelope comparisons.
 */
package com.vmware.ph.nonintrusivecollector.manifest;

public class Vc {
   private final boolean includeLicenseKeysOnly;
   private final boolean includeLicenseAssignments;
   private final boolean includeExtensionData;
   private final boolean incldeAboutInfo;

   /**
    * Arguments map one-to-one onto the same-named fields in declaration order; swapping two
    * booleans still compiles, so callers must keep the order.
    */
   public Vc(boolean includeLicenseKeysOnly, boolean includeLicenseAssignments, boolean includeExtensionData,
         boolean incldeAboutInfo) {
      super();
      this.includeLicenseKeysOnly = includeLicenseKeysOnly;
      this.includeLicenseAssignments = includeLicenseAssignments;
      this.includeExtensionData = includeExtensionData;
      this.incldeAboutInfo = incldeAboutInfo;
   }

   /**
    * Delegates to the main constructor with every flag false.
    */
   @SuppressWarnings("unused")
   private Vc() {
      // for json
      this(false, false, false, false);
   }

   /**
    * At each of the four steps, true and false add different constants.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (this.incldeAboutInfo ? 1231 : 1237);
      result = prime * result + (this.includeExtensionData ? 1231 : 1237);
      result = prime * result + (this.includeLicenseAssignments ? 1231 : 1237);
      result = prime * result + (this.includeLicenseKeysOnly ? 1231 : 1237);
      return result;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (this.getClass() != obj.getClass()) {
         return false;
      }
      final Vc other = (Vc) obj;
      if (this.incldeAboutInfo != other.incldeAboutInfo) {
         return false;
      }
      if (this.includeExtensionData != other.includeExtensionData) {
         return false;
      }
      if (this.includeLicenseAssignments != other.includeLicenseAssignments) {
         return false;
      }
      if (this.includeLicenseKeysOnly != other.includeLicenseKeysOnly) {
         return false;
      }
      return true;
   }

   /**
    * Only getters are provided, so the private final flags can't change after construction.
    */
   public boolean isIncludeLicenseKeysOnly() {
      return this.includeLicenseKeysOnly;
   }

   public boolean isIncludeLicenseAssignments() {
      return this.includeLicenseAssignments;
   }

   public boolean isIncludeExtensionData() {
      return this.includeExtensionData;
   }

   public boolean isIncldeAboutInfo() {
      return this.incldeAboutInfo;
   }

   /**
    * Prints the flags in declaration order; Envelope.toString embeds this text for its vcManifest.
    */
   @Override
   public String toString() {
      return Vc.class.getSimpleName() + " [includeLicenseKeysOnly=" + this.includeLicenseKeysOnly
            + ", includeLicenseAssignments=" + this.includeLicenseAssignments + ", includeExtensionData="
            + this.includeExtensionData + ", incldeAboutInfo=" + this.incldeAboutInfo + "]";
   }
}
