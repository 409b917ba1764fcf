package com.vmware.ph.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.Logger;

/**
 *
 * This utility class makes it easier to work with exceptions.
 *
 */
public class Exceptions {

   /**
    *
    * @param t reference to the throwable object
    * @return the stack trace of the throwable object as a string
    */
   public static String getStackTrace(Throwable t) {
      Writer result = new StringWriter();
      PrintWriter printWriter = new PrintWriter(result);
      t.printStackTrace(printWriter);
      return result.toString();
   }

   /**
    * Grabs the current stack trace from within the point where this method
    * was called.
    *
    * @return the current stack trace as a string
    */
   public static String getStackTrace() {
      Throwable t = new RuntimeException("stack");
      String prefix = "\t";

      // get the stack trace, but skip the first line
      // There is no way to grab current stack,
      // except by starting with an exception of "stack" string.
      // Thus, we need to skip the first line which prints this string.
      return prefix + getCustomStackTrace(
            t,
            prefix,
            /* skip first line */ true,
            /* max lines from top to skip in stack trace */1);
   }

   /**
    *
    * This method returns the stack trace of a throwable, and allows some
    * customization of the printed stack.
    *
    * @param t
    *            - the throwable
    * @param prefixStackElement
    *            - the prefix put before every stack element except the
    *            first one.
    * @param skipThrowableName
    *            - this flag allows us not to include the throwable string as
    *            the first line. This is useful when getting current stack.
    * @param skipFromTop
    *            - the number of stack elements on the top of the stack to be
    *            skipped.
    * @return stack trace as a string
    */
   public static String getCustomStackTrace(
         Throwable t,
         String prefixStackElement,
         boolean skipThrowableName,
         int skipFromTop) {
      StringBuilder result = new StringBuilder();
      String NEW_LINE = System.getProperty("line.separator");

      if (!skipThrowableName) {
         result.append(t.toString());
         result.append(NEW_LINE);
      }
      StackTraceElement[] stack = t.getStackTrace();
      String prefix = "";

      for (int i = skipFromTop; i < stack.length; i++) {
         StackTraceElement element = stack[i];
         result.append(prefix);
         result.append(element);
         result.append(NEW_LINE);

         prefix = prefixStackElement;
      }

      return result.toString();
   }

   /**
    * Returns the location of the code which called this function.
    *
    * @return the location as an stack trace element
    */
   public static StackTraceElement getCurrentStackElement() {
      return getStackElement(1);
   }

   /**
    * Returns the stack element around the method which is
    * <code>howManyMethodsBack</code> methods ago on the stack. If the
    * parameter is <code>1</code> then the location of the calling method
    * is returned (observe the method that called <code>getStackElement</code>
    * <code>0</code> would give you the location of
    * <code>getStackElement</code> within its implementation.
    *
    * @param howManyMethodsBack
    *           the number of methods the location should be returned for
    *            (backwards from <code>getStackElement</code>.
    *
    * @return
    *           the stack element of the function, or <code>null</code> if
    *           the stack is not that deep
    */
   public static StackTraceElement getStackElement(int howManyMethodsBack) {
      Throwable t = new RuntimeException("stack");
      StackTraceElement el = null;
      try {
         el = t
               .getStackTrace()
               [/* this 'getStackTrace' method location */1 +
                   /* 'getStackElement' location */howManyMethodsBack];
      } catch (ArrayIndexOutOfBoundsException e) {
         e.printStackTrace();
      }
      return el;
   }

   /**
    * Gets the name of the current method
    *
    * @return the name of this method
    */
   public static String getCurrentMethodName() {
      return getStackElement(1).getMethodName();
   }

   /**
    * Finds the name of the method which is a specified number of
    * methods up in the stack.
    *
    * <p>
    *
    * <code>howManyMethodsBack</code> is relative to the method that called
    * <code>getCallerMethod</code>, so that method's caller
    * would be relative <code>0</code>, the method that called it would
    * be relative <code>1</code> etc.
    *
    * @param howManyMethodsBack
    *           the number of methods the location should be returned for
    *            (backwards from <code>getCallerMethod</code>.
    *
    * @return the name of the method
    */
   public static String getCallerMethod(int howManyMethodsBack) {
      // '1' because this method is above it on the call stack, and +
      // 'relative' relative as specified by the users
      // so if relative==0 then location of caller of this method.
      StackTraceElement element = getStackElement(1 + 1 + howManyMethodsBack);
      return element == null
            ? null
            : element.getMethodName();
   }

   /**
    * Converts a stack element into a code location in the
    * format <code>methodName(sourcefile.java:lineNumber)</code>.
    *
    * @param element
    *             a stack element.
    *
    * @return
    *           a string with the location.
    */
   public static String toCodeLocation(StackTraceElement element) {
      StringBuilder sb = new StringBuilder();

      if (null != element) {
         String filename = element.getFileName();
         int lineNumber = element
               .getLineNumber();

         boolean isNative = element
               .isNativeMethod();

         String methodName = element.getMethodName();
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
      }

      return sb.toString();
   }

   /**
    * This method is useful when you want to state an exception as an error,
    * i.e., log it while at the same time throw the same exception.
    *
    * The exception is logged only when error logging is enabled, but it is
    * always thrown.
    *
    * @param log
    *           The logger.
    * @param message
    *           The message that should appear in the log.
    * @param t
    *           The exception.
    *
    * @throws T
    *            Throws the exception.
    *
    * @param <T>
    *           The type of the exception.
    */
   public static <T extends Throwable> void
         logAsErrorAndThrow(Logger log, String message, T t) throws T {
      if (log.isErrorEnabled()) {
         log.error(message, t);
      }
      throw t;
   }

   /**
    * Low level API:
    * Via getting the stack information find the name of the calling class.
    *
    * @return the just the name of the class, removing the package part
    */
   public static String getClassName() {
      return StringUtil.afterLast(".",
            Exceptions.getStackElement(1).getClassName());
   }

   /**
    * Get the current location of the caller's method
    *
    * @return the location as short string
    */
   public static String getCurrentLocation() {
      return Exceptions.getStackElement(1).toString();
   }

   /**
    * Extracts only the class name from its full name.
    *
    * @param clazz
    *            the class from which the class name will be extracted from
    * @return the extracted class name - not including packages
    */
   public static String getClassName(Class<?> clazz) {
      return StringUtil.afterLast(".", clazz.getName());
   }

   /**
    * Extracts only the class name from its full name.
    *
    * @param obj
    *            the instance from which the class name will be extracted from
    * @return the extracted class name - not including packages or
    *         <code>null</code> if and only if <code>obj == null</code>
    */
   public static String getClassName(Object obj) {
      String res = null;
      if (null != obj) {
         res = getClassName(obj.getClass());
      }
      return res;
   }

   /**
    *
    * Traces that we're entering the calling method.
    *
    * @param log
    */
   public static void traceEntering(Logger log) {
      if (log.isTraceEnabled()) {
         log.trace("Entering method "
               + Exceptions.getCallerMethod(0));
      }
   }

   /**
    * Traces that we're entering the calling method and logs the method's input.
    *
    * @param log
    * @param input
    */
   public static void traceEnteringWithInput(Logger log, String input) {
      if (log.isTraceEnabled()) {
         log.trace("Entering method "
               + Exceptions.getCallerMethod(0) + " ; " + input);
      }
   }

   /**
    * Traces that we're exiting the calling method.
    *
    * @param log
    */
   public static void traceExiting(Logger log) {
      if (log.isTraceEnabled()) {
         log.trace("Exiting  method "
               + Exceptions.getCallerMethod(0));
      }
   }

   /**
    * Traces that we're exiting the calling method and logs the result.
    *
    * @param log
    * @param result
    */
   public static void traceExitingWithResult(Logger log, String result) {
      if (log.isTraceEnabled()) {
         log.trace("Exiting  method "
               + Exceptions.getCallerMethod(0) + " ; Result= " + result);
      }
   }

   /**
    * Throws the cause of the exception. If there is no cause, or the cause is
    * neither an <code>Exception</code> nor an <code>Error</code>, the
    * original exception is rethrown. The method never returns normally.
    *
    * @param e
    *           the exception instance
    * @return never returns
    * @throws Exception
    *            Throws the cause or the original exception.
    */
   public static Exception getCause(Exception e) throws Exception {
      Throwable cause = e
            .getCause();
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
    * Replaces the stacktrace of the cause exception with the concatenated stacks of the two exceptions (the 'public'
    * stacktrace (e) and cause stacktrace (cause)). The resulting exception is then thrown.
    *
    * @param e
    */
   public static Exception throwCauseIncludingMyStacktrace(Exception e) throws Exception
   {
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
      } else if (cause instanceof Exception) {
         throw (Exception) cause;
      }

      throw e;
   }
}
