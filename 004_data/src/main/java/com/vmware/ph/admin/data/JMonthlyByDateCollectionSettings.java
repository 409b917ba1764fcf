/*
 * Holds the day of the month on which a monthly collection runs; it is compared and hashed by that
 * number alone.
 */
package com.vmware.ph.admin.data;

/**
 * This class encapsulates the monthly collection time settings by date
 * 
 * 
 */
public final class JMonthlyByDateCollectionSettings extends BaseData {
   private int dateOfMonth;

   protected JMonthlyByDateCollectionSettings() {
   }

   /**
    * The value is stored as given; no range is enforced here.
    */
   public JMonthlyByDateCollectionSettings(int dateOfMonth) {
      super();

      this.dateOfMonth = dateOfMonth;
   }

   public int getDateOfMonth() {
      return dateOfMonth;
   }

   @Override
   public int hashCode() {
      // Integer.hashCode returns the int itself, so a date of 15 hashes to 15.
      return Integer.hashCode(dateOfMonth);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (this == obj) {
         return true;
      }
      if (obj instanceof JMonthlyByDateCollectionSettings) {
         JMonthlyByDateCollectionSettings rhs = (JMonthlyByDateCollectionSettings)obj;
         return dateOfMonth == rhs.dateOfMonth;
      }
      return false;
   }
}
