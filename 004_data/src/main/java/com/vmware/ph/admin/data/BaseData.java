/*
 * Common base for the data classes: it records the construction time in milliseconds and reports a
 * fixed serial version. It reports the current time as the write time and prints every field by
 * reflection. The three setters ignore their arguments, so the getters keep returning what the
 * class supplies.
 */
package com.vmware.ph.admin.data;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base data class used to get/set the serialVersion and creation time of the
 * object
 * 
 */
abstract public class BaseData {
   private final long _creationTime;

   protected BaseData() {
      _creationTime = System.currentTimeMillis();
   }

   public final String get_serialVersion() {
      return "1.0";
   }

   public final void set_serialVersion(String serialVersion) {
      // NOOP
   }

   public final long get_creationTime() {
      return _creationTime;
   }

   public final void set_creationTime(long creationTime) {
      // NOOP
   }

   public long get_writeTime() {
      return System.currentTimeMillis();
   }

   public void set_writeTime(long writeTime) {
      // NOOP
   }

   @Override
   public String toString() {
      ReflectionToStringBuilder reflectionToStringBuilder =
            new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
      // Statics and transients are included, so constants and transient fields of subclasses also
      // appear in the output.
      reflectionToStringBuilder.setAppendStatics(true);
      reflectionToStringBuilder.setAppendTransients(true);

      return reflectionToStringBuilder.toString();
   }
}
