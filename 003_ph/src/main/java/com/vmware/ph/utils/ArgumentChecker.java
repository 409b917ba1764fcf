package com.vmware.ph.utils;

import org.slf4j.Logger;

/**
 * Provides a suite of utility methods to streamline code in
 * <code>checkArg</code> style method implementations.
 */
public class ArgumentChecker {

   /**
    * Flag that indicates whether any message has been added to the instance.
    */
   private boolean haveMessageToReport = false;

   /**
    * Builds the message to be reported.
    */
   private final StringBuilder msg = new StringBuilder();

   /**
    * Adds a new check that can be deferred for future execution.
    *
    * @param conditionToBeTrue
    *            The condition to be checked.
    * @param msgIfNotTrue
    *            The error message to be reported in case the condition is
    *            false
    * @return The current instance.
    */
   public ArgumentChecker addCheck(boolean conditionToBeTrue, String msgIfNotTrue) {
      if (!conditionToBeTrue) {
         if (haveMessageToReport) {
            msg.append("\n");
         }
         msg.append(msgIfNotTrue);
         haveMessageToReport = true;
      }
      return this;
   }

   /**
    * Returns the combined message from all the checks.
    *
    * @return The combined message as string.
    */
   public String getMessage() {
      return msg.toString();
   }

   /**
    * Throws an exception in case any message has been added to the instance.
    *
    * @return The current instance.
    */
   public ArgumentChecker checkAndThrow() {
      if (haveMessageToReport) {
         throw new IllegalArgumentException(getMessage());
      }
      return this;
   }

   /**
    * Logs the message when any message has been added to the instance.
    *
    * @param log
    *            The logger instance to be used to report the message.
    * @return The current instance.
    */
   public ArgumentChecker checkAndLog(Logger log) {
      if (haveMessageToReport && log.isErrorEnabled()) {
         log.error("Argument check failed with:" + getMessage() + " at\n"
               + Exceptions.getStackTrace());
      }
      return this;
   }

   /**
    * Logs the message when any message has been generated and throws an
    * exception.
    *
    * @param log
    *            The logger instance to be used to report the error.
    * @return The current instance.
    */
   public ArgumentChecker checkLogErrorAndThrow(Logger log) {
      checkAndLog(log);
      checkAndThrow();
      return this;
   }

   /**
    * Checks whether the provided argument is <code>null</code>.
    *
    * @param obj
    *            The instance being checked.
    * @param objectName
    *            The name of the instance variable.
    */
   public ArgumentChecker addCheckNotNull(Object obj, String objectName) {
      addCheck(
         obj != null,
         "The provided argument '" + objectName + "' cannot be null.");
      return this;
   }

   /**
    * Checks whether the provided argument is empty or <code>null</code>.
    *
    * @param obj
    *            The instance being checked.
    * @param objectName
    *            The name of the instance variable.
    */
   public ArgumentChecker addCheckNotEmptyOrNull(String obj, String objectName) {
      boolean isNull = obj == null;
      addCheck(
         !isNull,
         "The provided argument '" + objectName + "' cannot be null.");
      addCheck(
         isNull || !obj.isEmpty(),
         "The provided argument '" + objectName + "' cannot be empty.");
      return this;
   }
}
