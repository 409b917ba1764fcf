package com.vmware.ph.client.api.commondataformat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Data-governance marker of a CDF type: {@link Value} marks a field whose value is governed data,
 * {@link Format} a field whose format is governed.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER})
public @interface Governed {

   @Documented
   @Target({ElementType.FIELD, ElementType.PARAMETER})
   @interface Value {
   }

   @Documented
   @Target({ElementType.FIELD, ElementType.PARAMETER})
   @interface Format {
   }
}
