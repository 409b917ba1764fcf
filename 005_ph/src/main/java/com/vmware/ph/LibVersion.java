package com.vmware.ph;

public class LibVersion {
   /**
    * The lib version sent with phone home API calls.
    */
   public static final int VERSION = 1;
}
