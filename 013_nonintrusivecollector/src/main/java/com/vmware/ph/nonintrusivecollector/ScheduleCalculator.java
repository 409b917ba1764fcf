package com.vmware.ph.nonintrusivecollector;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Helper class which calculates when it is time to collect data. The input with which it
 * works is a simple schedule string which has three elements in it. The elements in order are:
 *
 * dayOfWeek hourOfDay minuteOfHour
 *
 * An example would be:
 *
 * 0 0 0
 *
 * Which means - collect at midnight on Sunday.
 * The calculator works in UTC and tells you if it is time now to collect data or not.
 */
public class ScheduleCalculator {

  private final Random rnd = new Random();

  /**
   * Any negative time, or a clock that went backwards, counts as due so a bad or reset timestamp
   * cannot block collection forever. Otherwise it fires only once the next scheduled minute after
   * lastFired has strictly passed.
   */
  public boolean isItTimeToFire(final long lastFired, final long now, final String schedule) {
    if (lastFired < 0 || now < 0 || now < lastFired) {
      return true;
    }

    final Calendar cNextFire = this.getNextFireTime(lastFired, schedule);
    assert lastFired < cNextFire.getTimeInMillis();
    final Calendar cNow = this.buildCalendarInTheRightTimezone(now);
    return cNextFire.before(cNow);
  }

  /**
   * Returns the first minute strictly after the given time that matches the schedule in UTC. The
   * fields are matched smallest first, and adding to a larger field never changes a smaller one
   * that already matches.
   */
  Calendar getNextFireTime(final long now, final String schedule) {
    // fast forward to the next minute
    final long fastForward = 60000 - now % 60000;
    final long nextMinute = now + fastForward;
    assert 0 == nextMinute % 60000;

    final Calendar cNow = this.buildCalendarInTheRightTimezone(nextMinute);
    // An invalid schedule throws IllegalArgumentException here, before any rolling happens.
    final Calendar cSchedule = this.validateScheduleAndBuildCalendar(schedule, true);

    //
    // now keep adding minutes while things don't match
    //
    this.increaseUntilTheyMatch(cNow, Calendar.MINUTE, cSchedule, 59);

    //
    // roll one hour at a time until the hour matches.
    //
    this.increaseUntilTheyMatch(cNow, Calendar.HOUR_OF_DAY, cSchedule, 23);

    //
    // roll until the selected day of the week.
    //
    this.increaseUntilTheyMatch(cNow, Calendar.DAY_OF_WEEK, cSchedule, 6);

    return cNow;
  }

  /**
   * Adds one unit at a time until the field equals the target's value. The step limit is the
   * field's range minus one, so a valid target is reached within that many steps. Calendar.add
   * carries into larger fields, which is why minutes must be matched before hours and hours before
   * days.
   */
  private void increaseUntilTheyMatch(final Calendar toBeIncreased,
      final int field,
      final Calendar target,
      final int maxIncreaseSteps) {
    for (int i = 0; i <= maxIncreaseSteps; ++i) {
      final int currentValue = toBeIncreased.get(field);
      final int targetValue = target.get(field);
      if (currentValue == targetValue) {
        break;
      }

      toBeIncreased.add(field, 1);
    }
  }

  public Calendar buildCalendarInTheRightTimezone(final long now) {
    final GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis(now);
    return c;
  }

  @SuppressWarnings("checkstyle:NeedBraces")
  public Calendar validateScheduleAndBuildCalendar(final String schedule,
          final boolean onErrorThrowIllegalArgumentException) {
    boolean isValid = true;
    // Splitting on single spaces means extra spaces give empty tokens and then a
    // NumberFormatException. With more than three tokens, only the last three are used.
    final String[] values = schedule.split(" ");
    final int numArgs = values.length;

    if (numArgs < 3) {
      isValid = false;
    }

    Calendar res = null;

    Throwable cause = null;
    try {
      // Fewer than three tokens throws ArrayIndexOutOfBoundsException here, which the catch below
      // turns into an invalid result.
      final String sMinute = values[numArgs - 1];
      final String sHour = values[numArgs - 2];
      final String sDayOfWeek = values[numArgs - 3];

      final int minute = Integer.parseInt(sMinute);
      final int hour = Integer.parseInt(sHour);
      final int dayOfWeek = Integer.parseInt(sDayOfWeek);


      isValid &= (0 <= minute && minute <= 59);
      isValid &= (0 <= hour && hour <= 23);
      isValid &= (0 <= dayOfWeek && dayOfWeek <= 6);

      if (isValid) {
        res = this.buildCalendarInTheRightTimezone(0);
        // Schedule day 0 is Sunday, and Calendar.SUNDAY is 1, so the value is shifted by one.
        res.set(Calendar.DAY_OF_WEEK, dayOfWeek + 1);
        res.set(Calendar.HOUR_OF_DAY, hour);
        res.set(Calendar.MINUTE, minute);
        res.set(Calendar.MILLISECOND, 0);
        res.clear(Calendar.MILLISECOND);
      }
    } catch (final NumberFormatException | ArrayIndexOutOfBoundsException ex) {
      isValid = false;
      cause = ex;
    }

    // When not throwing, an invalid schedule returns null.
    if (onErrorThrowIllegalArgumentException && false == isValid) {
      throw new IllegalArgumentException("Provided schedule is invalid :" + schedule, cause);
    }

    return res;
  }

  public String generateRandomSchedule() {
    final int minute = rnd.nextInt(60);
    final int hour = rnd.nextInt(24);
    final int dayOfWeek = rnd.nextInt(7);

    // Always produces a valid "dayOfWeek hour minute" string, for example "3 14 7".
    return dayOfWeek + " " + hour + " " + minute;
  }
}
