package com.vmware.ph.client.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.Logger;

public class Exceptions {

   public static String getStackTrace(Throwable t) {
      Writer result = new StringWriter();
      PrintWriter printWriter = new PrintWriter(result);
      t.printStackTrace(printWriter);

      return result.toString();
   }

   public static String getStackTrace() {
      Throwable t = new RuntimeException("stack");
      String prefix = "\t";

      return prefix + getCustomStackTrace(t, prefix, true, 1);
   }

   public static String getCustomStackTrace(Throwable t,
                                         String prefixStackElement,
                                         boolean skipThrowableName,
                                         int skipFromTop) {
      StringBuilder result = new StringBuilder();

      String NEW_LINE = System.getProperty("line.separator");

      // Throwable name if we want to add it.
      if (!skipThrowableName) {
         result.append(t.toString());
         result.append(NEW_LINE);
      }

      StackTraceElement[] stack = t.getStackTrace();
      String prefix = "";
      // Append each element to string.
      for (int i = skipFromTop; i < stack.length; i++) {
         StackTraceElement element = stack[i];
         result.append(prefix);
         result.append(element);
         result.append(NEW_LINE);

         prefix = prefixStackElement;
      }

      return result.toString();
   }

   public static StackTraceElement getCurrentStackElement() {
      return getStackElement(1);
   }

   public static StackTraceElement getStackElement(int howManyMethodsBack) {
      Throwable t = new RuntimeException("stack");
      StackTraceElement[] stack = t.getStackTrace();
      StackTraceElement el = null;
      try {
         el = stack[1 + howManyMethodsBack];
      } catch (ArrayIndexOutOfBoundsException e) {
         // This is unlikely to occur, if this occurs at all it means that the
         // "howManyMethodsBack" argument needs to be adjusted.
         e.printStackTrace();
      }
      return el;
   }

   public static String getCurrentMethodName() {
      return getStackElement(1).getMethodName();
   }

   public static String getCallerMethod(int howManyMethodsBack) {
      StackTraceElement element = getStackElement(howManyMethodsBack + 2);
      return (element == null) ? null : element.getMethodName();
   }

   public static String toCodeLocation(StackTraceElement element) {
      StringBuilder sb = new StringBuilder();
      if (null != element) {
         String filename = element.getFileName();
         int lineNumber = element.getLineNumber();
         boolean isNative = element.isNativeMethod();
         String methodName = element.getMethodName();

         // CHECKSTYLE_OFF
         sb.append(methodName);
         if (isNative) {
            sb.append("(Native Method)");
         } else if (filename != null) {
            sb.append("(");
            sb.append(filename);
            if (lineNumber >= 0) {
               sb.append(":");
               sb.append(lineNumber);
            }
            sb.append(")");
         } else {
            sb.append("(Unknown Source)");
         }
         // CHECKSTYLE_ON
      }
      return sb.toString();
   }

   public static <T extends Throwable> void logAsErrorAndThrow(Logger log,
                                                               String message, T t)
         throws T {
      if (log.isErrorEnabled()) {
         log.error(message, t);
      }
      throw t;
   }

   public static String getClassName() {
      return afterLast(".", getStackElement(1).getClassName());
   }

   public static String getCurrentLocation() {
      return getStackElement(1).toString();
   }

   public static String getClassName(Class<?> clazz) {
      return afterLast(".", clazz.getName());
   }

   public static String getClassName(Object obj) {
      String res = null;
      if (null != obj) {
         res = getClassName(obj.getClass());
      }
      return res;
   }

   public static void traceEntering(Logger log) {
      if (log.isTraceEnabled()) {
         log.trace("Entering method " + getCallerMethod(0));
      }
   }

   public static void traceEnteringWithInput(Logger log, String input) {
      if (log.isTraceEnabled()) {
         log.trace("Entering method " + getCallerMethod(0) + " ; " + input);
      }
   }

   public static void traceExiting(Logger log) {
      if (log.isTraceEnabled()) {
         log.trace("Exiting  method " + getCallerMethod(0));
      }
   }

   public static void traceExitingWithResult(Logger log, String result) {
      if (log.isTraceEnabled()) {
         log.trace("Exiting  method " + getCallerMethod(0) + " ; Result= " +
                   result);
      }
   }

   /**
    * Throw only cause if any of an exception e.
    *
    * Implementation detail: We don't want to modify the stack trace of the
    * cause, because sometimes information required for investigation lies in
    * it.
    *
    * @param e arg exception. Null is not expected, because normally in
    *           implemented interfaces the exceptions may not be declared.
    *
    * @return never returns normally; the return type only allows callers to
    *         write <code>throw getCause(e);</code>.
    * @throws Exception either throwable or the cause of the throwable.
    */
   public static Exception getCause(Exception e) throws Exception {
      Throwable cause = e.getCause();
      if (cause == null) {
         throw e;
      }

      if (cause instanceof Exception) {
         throw (Exception) cause;
      }

      if (cause instanceof Error) {
         throw (Error) cause;
      }

      throw e;
   }

   /**
    * Throw first cause, and prepend the stack trace of the arg to the stack
    * trace of the cause. Without a cause the arg itself is thrown.
    *
    * @param e arg exception
    * @return - the cause of the exception with prepended stack trace of arg e
    *         and the cause. Note -- this function does not return anything, it
    *         is only a compiler hack. So, never trust this function to do
    *         anything. It will never return, in any way. The compiler hack is
    *         needed, because having "throw e;" does not work when the function
    *         returns the exception, and has code which results in an exception.
    *         In that case, compiler gives an error: missing return statement.
    *
    * @throws Exception whenever you get Exception back.
    * @throws Error whenever you get Error back.
    */
   public static Exception throwCauseIncludingMyStacktrace(Exception e)
         throws Exception {
      Throwable cause = e.getCause();
      if (cause == null) {
         throw e;
      }

      int lenE = e.getStackTrace().length;
      int lenCause = cause.getStackTrace().length;
      StackTraceElement[] combined = new StackTraceElement[lenE + lenCause];
      System.arraycopy(e.getStackTrace(), 0, combined, 0, lenE);
      System.arraycopy(cause.getStackTrace(), 0, combined, lenE, lenCause);
      cause.setStackTrace(combined);

      if (cause instanceof Error) {
         throw (Error) cause;
      }

      if (cause instanceof Exception) {
         throw (Exception) cause;
      }

      throw e;
   }

   /**
    * Cut a string after the last appearance of a substr.
    *
    * @param subStr - string that cuts
    * @param str - string to cut
    * @return the part of str after the last subStr, or str when subStr is
    *         not found
    */
   private static String afterLast(String subStr, String str) {
      String result = str;
      int lastIndex = str.lastIndexOf(subStr);
      int lenStr = str.length();
      if ((-1 != lastIndex) && (lastIndex != lenStr)) {
         result = str.substring(lastIndex + subStr.length());
      }
      return result;
   }

}
