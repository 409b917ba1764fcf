/*
 * Round-trips the admin data types through a plain Jackson ObjectMapper and requires the copy read
 * back to equal the original. The cases cover nested schedule settings, enums and sets of
 * entities, so a failure points at a type whose JSON form or equals drops a field.
 */
package com.vmware.ph.admin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.ph.admin.data.JCollectionTimeSettings.JRepeatInterval;
import com.vmware.ph.admin.data.JMonthlyByWeekDayCollectionSettings.JWhichWeek;
import com.vmware.ph.admin.data.JUploadInfo.JUploadStatus;

class AdminDataJsonTest {

   private final ObjectMapper mapper = new ObjectMapper();

   /**
    * Serialises the value to a string and parses that into a new instance, so the copy shares no
    * object with the original.
    */
   private <T> T roundTrip(T value, Class<T> type) throws Exception {
      return mapper.readValue(mapper.writeValueAsString(value), type);
   }

   @Test
   void settingsAreWrittenAndReadBackEqual() throws Exception {
      // A fixed time in a UTC calendar keeps the start time independent of the machine's time
      // zone.
      Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      start.setTimeInMillis(1_700_000_000_000L);
      JCollectionTimeSettings weekly = new JCollectionTimeSettings(true, start, 3_600_000L,
            JRepeatInterval.Weekly, new JWeeklyCollectionSettings(2, JDayOfWeek.values()[1]), null, null);
      assertEquals(weekly, roundTrip(weekly, JCollectionTimeSettings.class));

      // Here the weekly slot is null and the monthly-by-weekday settings are the last argument, so
      // equality must also hold with null fields.
      JCollectionTimeSettings monthly = new JCollectionTimeSettings(false, start, 60_000L,
            JRepeatInterval.MonthlyByWeekDay, null, null,
            new JMonthlyByWeekDayCollectionSettings(JWhichWeek.values()[0], JDayOfWeek.values()[3]));
      assertEquals(monthly, roundTrip(monthly, JCollectionTimeSettings.class));
      assertNotEquals(weekly, monthly);

      JDataset dataset = new JDataset(true, Set.of(new JEntity(JEntityType.VC, "vc-1")),
            Set.of(new JEntity(JEntityType.ESX, "vc-1/host-9")));
      assertEquals(dataset, roundTrip(dataset, JDataset.class));

      // Only the status and finish time are compared, not the whole object through equals.
      JUploadInfo info = new JUploadInfo();
      info.setStatus(JUploadStatus.RUNNING);
      info.setUploadFinishTime(42L);
      JUploadInfo back = roundTrip(info, JUploadInfo.class);
      assertEquals(JUploadStatus.RUNNING, back.getStatus());
      assertEquals(42L, back.getUploadFinishTime());
   }
}
