/*
 * Holds a weekly schedule as a week interval and a weekday, for example every 2 weeks on Tuesday.
 * Equality and hashing use both values.
 */
package com.vmware.ph.admin.data;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class encapsulates the weekly collection time settings
 * 
 * 
 */
public final class JWeeklyCollectionSettings extends BaseData {
   private int everyHowManyWeeks;
   private JDayOfWeek whichDay;

   protected JWeeklyCollectionSettings() {
   }

   /**
    * everyHowManyWeeks is stored as given; zero or negative values are not rejected here.
    */
   public JWeeklyCollectionSettings(int everyHowManyWeeks, JDayOfWeek whichDay) {
      super();

      this.everyHowManyWeeks = everyHowManyWeeks;
      this.whichDay = whichDay;
   }

   public int getEveryHowManyWeeks() {
      return everyHowManyWeeks;
   }

   public JDayOfWeek getWhichDay() {
      return whichDay;
   }

   @Override
   public int hashCode() {
      // A null whichDay is accepted, and HashCodeBuilder hashes it as a fixed value.
      return new HashCodeBuilder(29, 105)
            .append(everyHowManyWeeks)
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
      if (obj instanceof JWeeklyCollectionSettings) {
         JWeeklyCollectionSettings rhs = (JWeeklyCollectionSettings)obj;
         return (everyHowManyWeeks == rhs.everyHowManyWeeks && whichDay == rhs.whichDay);
      }
      return false;
   }
}
