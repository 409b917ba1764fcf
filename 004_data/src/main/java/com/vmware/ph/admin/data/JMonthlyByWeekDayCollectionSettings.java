/*
 * Names a monthly collection day as a week of the month plus a weekday, for example Last and
 * Friday. Equality and hashing use both values, so First Monday and Second Monday differ.
 */
package com.vmware.ph.admin.data;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class encapsulates the monthly collection time settings by week day
 * 
 * 
 */
public final class JMonthlyByWeekDayCollectionSettings extends BaseData {
   public enum JWhichWeek {
      First,
      Second,
      Third,
      Fourth,
      Last
   }

   private JWhichWeek whichWeek;
   private JDayOfWeek whichDay;

   protected JMonthlyByWeekDayCollectionSettings() {
   }

   /**
    * Both values are stored as given; either may be null, and equals and hashCode still work with
    * null.
    */
   public JMonthlyByWeekDayCollectionSettings(JWhichWeek whichWeek, JDayOfWeek whichDay) {
      super();

      this.whichWeek = whichWeek;
      this.whichDay = whichDay;
   }

   public JWhichWeek getWhichWeek() {
      return whichWeek;
   }

   public JDayOfWeek getWhichDay() {
      return whichDay;
   }

   @Override
   public int hashCode() {
      return new HashCodeBuilder(29, 105)
            .append(whichWeek)
            .append(whichDay)
            .build();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (this == obj) {
         return true;
      }
      if (obj instanceof JMonthlyByWeekDayCollectionSettings) {
         JMonthlyByWeekDayCollectionSettings rhs = (JMonthlyByWeekDayCollectionSettings)obj;
         // Enum constants are singletons, so == compares them exactly and also handles null on
         // either side.
         return (whichWeek == rhs.whichWeek && whichDay == rhs.whichDay);
      }
      return false;
   }
}
