package com.vmware.ph.client.api.commondataformat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Identifier markers of CDF fields: {@link Scope.Universe} marks an id that is unique everywhere.
 */
public @interface Id {

   @interface Scope {

      @Documented
      @Target({ElementType.FIELD, ElementType.PARAMETER})
      @interface Universe {
      }
   }
}
