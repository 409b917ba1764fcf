/*
 * Unchecked exception that Jackson can build from JSON "exceptionType" and "message" properties
 * through the annotated constructor; the no-argument constructor leaves both the type and the
 * message null.
 */
package com.vmware.ph.model.exceptions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ServiceException(){
   }
   
   @JsonCreator
   public ServiceException(@JsonProperty("exceptionType") ExceptionType exceptionType, @JsonProperty("message") String message) {
      super(message);
      this.exceptionType = exceptionType;
   }
   
   private ExceptionType exceptionType;

   public ExceptionType getExceptionType() {
      return exceptionType;
   }
}
