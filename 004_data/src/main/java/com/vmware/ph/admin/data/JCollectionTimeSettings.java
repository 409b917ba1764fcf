/*
 * Holds a collection schedule: an enabled flag, a start Calendar, a maximum duration, a
 * repeat-interval kind and one settings object for each kind. It also holds an anchor date that
 * only setAnchorDate fills in; the constructor sets every other value once. equals and hashCode
 * cover the same eight values, so instances behave as map keys or set members only while none of
 * those values changes. The nested settings objects take part through their own equals and
 * hashCode.
 */
package com.vmware.ph.admin.data;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class encapsulates the inventory objects collection time settings, including <br>
 * 1. collection start time <br>
 * 2. collection max duration<br>
 * 3. collection interval <br>
 * 4, other repeat interval settings<br>
 * 
 * 
 */
public final class JCollectionTimeSettings extends BaseData {

   /**
    * Kinds of repetition; equals compares the stored constant with ==, which is exact for enum
    * values.
    */
   public static enum JRepeatInterval {
      Weekly,
      MonthlyByDate,
      MonthlyByWeekDay
   }

   private boolean enabled;
   /**
    * Compared by instant, not by zone: 10:00 UTC and 12:00 in a UTC+2 zone count as the same
    * start.
    */
   private Calendar timeStart;
   private Date anchorDate;
   private long maxDuration;

   private JRepeatInterval repeatInterval;
   private JWeeklyCollectionSettings weeklyCollectionSettings;
   private JMonthlyByDateCollectionSettings monthlyByDateCollectionSettings;
   private JMonthlyByWeekDayCollectionSettings monthlyByWeekDayCollectionSettings;

   /**
    * Leaves every field at its default: false, null or 0.
    */
   protected JCollectionTimeSettings() {
   }

   /**
    * Stores the references as given, without checks; anchorDate stays null until setAnchorDate is
    * called.
    */
   public JCollectionTimeSettings(boolean enabled, Calendar timeStart, long maxDuration,
         JRepeatInterval repeatInterval,
         JWeeklyCollectionSettings weeklyCollectionSettings,
         JMonthlyByDateCollectionSettings monthlyByDateCollectionSettings,
         JMonthlyByWeekDayCollectionSettings monthlyByWeekDayCollectionSettings) {
      super();

      this.enabled = enabled;
      this.timeStart = timeStart;
      this.maxDuration = maxDuration;
      this.repeatInterval = repeatInterval;
      this.weeklyCollectionSettings = weeklyCollectionSettings;
      this.monthlyByDateCollectionSettings = monthlyByDateCollectionSettings;
      this.monthlyByWeekDayCollectionSettings = monthlyByWeekDayCollectionSettings;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public Calendar getTimeStart() {
      return timeStart;
   }

   public Date getAnchorDate() {
      return anchorDate;
   }

   public void setAnchorDate(Date anchorDate) {
      this.anchorDate = anchorDate;
   }

   public long getMaxDuration() {
      return maxDuration;
   }

   public JRepeatInterval getRepeatInterval() {
      return repeatInterval;
   }

   public JWeeklyCollectionSettings getWeeklyCollectionSettings() {
      return weeklyCollectionSettings;
   }

   public JMonthlyByDateCollectionSettings getMonthlyByDateCollectionSettings() {
      return monthlyByDateCollectionSettings;
   }

   public JMonthlyByWeekDayCollectionSettings getMonthlyByWeekDayCollectionSettings() {
      return monthlyByWeekDayCollectionSettings;
   }

   @Override
   public int hashCode() {
      // HashCodeBuilder needs an odd, non-zero start value and multiplier, which 29 and 105 are.
      // The start time goes in as its instant, so two calendars for the same moment in different
      // zones hash alike, matching equals.
      return new HashCodeBuilder(29, 105)
            .append(enabled)
            .append(startInstant())
            .append(anchorDate)
            .append(maxDuration)
            .append(repeatInterval)
            .append(weeklyCollectionSettings)
            .append(monthlyByDateCollectionSettings)
            .append(monthlyByWeekDayCollectionSettings)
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
      if (obj instanceof JCollectionTimeSettings) {
         JCollectionTimeSettings rhs = (JCollectionTimeSettings)obj;
         // Compares the same fields hashCode uses; ObjectUtils.equals treats two nulls as equal
         // and a single null as unequal. Because the class is final, the instanceof test admits
         // only this exact type, which keeps equals symmetric.
         return enabled == rhs.enabled
               && ObjectUtils.equals(startInstant(), rhs.startInstant())
               && maxDuration == rhs.maxDuration
               && ObjectUtils.equals(anchorDate, rhs.getAnchorDate())
               && repeatInterval == rhs.repeatInterval
               && ObjectUtils.equals(weeklyCollectionSettings, rhs.weeklyCollectionSettings)
               && ObjectUtils.equals(monthlyByDateCollectionSettings,
                     rhs.monthlyByDateCollectionSettings)
               && ObjectUtils.equals(monthlyByWeekDayCollectionSettings,
                     rhs.monthlyByWeekDayCollectionSettings);
      }
      return false;
   }

   // The start as an instant, which equals and hashCode compare whatever the calendar's time zone
   private Date startInstant() {
      return timeStart == null ? null : timeStart.getTime();
   }
}
