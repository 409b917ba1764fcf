/*
 * Wraps a failed connection attempt with the client, server and purpose, and builds its message
 * from those plus the cause's message, which toString and the debug message then reuse.
 */
package com.vmware.ph.exceptions.system;

import com.vmware.ph.exceptions.SystemException;

/**
 * Represents network issues that happen at the TCP/IP layer.
 */
public class ConnectionException extends SystemException {

   private static final long serialVersionUID = 7737483771927978880L;

   /**
    * Any of these may be null; string concatenation then prints "null" in their place.
    */
   final String client;
   final String server;
   final String whyConnecting;

   public ConnectionException(Throwable t, String client, String server, String whyConnecting) {
      super(t);
      this.client = client;
      this.server = server;
      this.whyConnecting = whyConnecting;
   }

   @Override
   public String getDebugMessage() {
      return toString();
   }

   @Override
   public String toString() {
      // toString also calls getMessage, so client, server and purpose each appear twice in the
      // result.
      return super.toString() + "[ Client: " + client + ", Server: " + server + ", whyConnecting: "
            + whyConnecting + "" + ", Msg: " + getMessage() + "]";
   }

   @Override
   public String getMessage() {
      String s = "Error connecting " + client + " to " + server + ", whyConnecting: "
            + whyConnecting;
      String causeMessage = getCauseMessage();
      // With no cause, or a cause whose message is null or empty, nothing is appended, e.g. "Error
      // connecting a to b, whyConnecting: x".
      if (causeMessage != null && !causeMessage.isEmpty()) {
         s += " Caused by:" + causeMessage;
      }
      return s;
   }

   private String getCauseMessage() {
      Throwable cause = getCause();
      if (null != cause) {
         return cause.getMessage();
      } else {
         return "";
      }
   }
}
