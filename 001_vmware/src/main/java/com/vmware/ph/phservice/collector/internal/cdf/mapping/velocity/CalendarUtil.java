/*
 * Static helper that renders a Calendar as an ISO 8601 (xsd:dateTime) string using JAXB's
 * DatatypeConverter.
 */
package com.vmware.ph.phservice.collector.internal.cdf.mapping.velocity;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

public class CalendarUtil {
   private CalendarUtil() {}

   public static String formatISO8601(Calendar calendar) {
      return DatatypeConverter.printDateTime(calendar);
   }
}
