package com.vmware.ph.common.logging;

/**
 *
 * A simple class that centralizes all the logging hierarchy names so that we
 * don't misspell them in different places.
 *
 */
public interface LogCategory {

   /**
    * Top level logger for PH
    */
   public static final String PH = "ph";

   /**
    * Use for logging in the backend modules.
    */
   public static final String PH_BACKEND = "ph.backend";

   public static final String PH_COLLECTOR = "ph.collect";
   /**
    * Use for logging in the admin module
    */
   public static final String PH_ADMINSERVER = "ph.admin";

   /**
    * Use for logging the audit trail. The log messages logged in this category
    * should not be logged in the log category PH_BACKEND.
    */
   public static final String PH_AUDIT_TRAIL = "ph.audit";

   /**
    * Whenever you put log messages into the audit trail, the same message
    * must be logged into the bundle.
    *
    * The reason for having this long prefix is such that we can easily discover
    * all things that GotoVMware would see.
    */
   public static final String PH_AUDIT_IN_BUNDLE = "ph.audit.gotovmware";
}
