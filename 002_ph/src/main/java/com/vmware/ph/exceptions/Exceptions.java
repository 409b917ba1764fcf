package com.vmware.ph.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.Logger;

/**
 * Utilities for handling exceptions, in particular for adding code location details to messages
 */
public class Exceptions {

	public static String getStackTrace(Throwable t) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);
		return result.toString();
	}

	/**
	 * Allows obtaining the stacktrace to the current method invocation or created runtime exception
	 * @return the custom stackTrace as String
	 */
	public static String getStackTrace() {
		Throwable t = new RuntimeException("stack");
		String prefix = "\t";
		return prefix + getCustomStackTrace(
				t,
				prefix,
				true,

				// skip the first line of the stacktrace
				1
				);
	}

	public static String getCustomStackTrace (final Throwable t, final String prefixStackElement, final boolean skipThrowableName, final int skipFromTop) {
		StringBuilder result = new StringBuilder();
		String NEW_LINE = System.getProperty("line.separator");
		if (!skipThrowableName) {
			result.append(t.toString()).append(NEW_LINE);
		}
		StackTraceElement[] stack = t.getStackTrace();
		String prefix="";
		for (int i=skipFromTop; i < stack.length; i++) {
			StackTraceElement element = stack[i];
			result.append(prefix).append(element).append(NEW_LINE);
			prefix=prefixStackElement;
		}
		return result.toString();
	}

	final static int ME = 1; // or whoever calls

	/**
	 * Example: method bar() in class x invokes at line 125:
	 *
	 * 		String fooLocation = Exceptions.getCurrentStackElement().toString();
	 *
	 * fooLocation now returns the string: x.bar(x.java:125) ; good to use in logging.
	 *
	 */
	public static StackTraceElement getCurrentStackElement () {
		return getStackElement(ME);
	}

	public static StackTraceElement getStackElement(final int howManyMethodsBack) {
		Throwable t = new RuntimeException("stack");
		StackTraceElement el = null;
		try {
			el = t.getStackTrace()[ME+howManyMethodsBack];
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return el;
	}

	/**
	 *  For  foo() called at ln 124 inside method bar() in class x;
	 *
	 *  within foo() , the invocation :  getCurrentMethodName() returns "foo"
	 *
	 */
	public static String getCurrentMethodName () {
		return getStackElement(ME).getMethodName();
	}

	/**
	 * 		//Method bar()
	 * 		foo();
	 *
	 * 		//Method foo()
	 * 		Exceptions.getCallerMethod(0); ==> "bar"
	 *
	 * */
	public static String getCallerMethod(final int howManyMethodsBack) {
		// ME + 1 accounts for getCallerMethod()
		StackTraceElement element = getStackElement(ME+1+howManyMethodsBack);
		return element == null ? null : element.getMethodName();
	}

	public static String toCodeLocation(final StackTraceElement element) {
		StringBuilder sb = new StringBuilder();
		if (null != element) {
			String filename    = element.getFileName();
			int    lineNumber  = element.getLineNumber();
			boolean isNative = element.isNativeMethod();
			String methodName = element.getMethodName();
			sb.append(methodName);
            if (isNative) {
            	sb.append("(Native Method)");
            } else if (filename != null) {
	        	sb.append("(").append(filename);
	            if (lineNumber >= 0) {
	            	sb.append(":").append(lineNumber);
	            }
	        	sb.append(")");
            } else {
            	sb.append("(Unknown Source)");
            }
		}
		return sb.toString();
	}

	/**
	 * calls log.error(message, throwable) if error logging is enabled and throws throwable.
	 * @throws T  throwable
	 */
	public static <T extends Throwable> void logAsErrorAndThrow(Logger log, String message,T throwable) throws T {
		if (log.isErrorEnabled()) {
			log.error(message, throwable);
		}
		throw throwable;
	}

	/**
	* @return the short classname of the class from which this method is invoked
	*/
	public static String getClassName() {
		return afterLast(".", getStackElement(ME).getClassName());
	}

	/**
	 * @return the string in format "className.methodName(fileName:lineNumber)"
	 */
	public static String getCurrentLocation() {
		return getStackElement(ME).toString();
	}

	public static String getClassName(final Class<?> clazz) {
		return afterLast(".", clazz.getName());
	}

	public static String getClassName(final Object obj) {
		String res = null;
		if (null != obj) {
			res = getClassName(obj.getClass());
		}
		return res;
	}


	/**
	 * If trace is enabled for the logger, logs "Entering method " followed by the calling method's name.
	 */
	public static void traceEntering(Logger log) {
		if (log.isTraceEnabled()) {
			log.trace("Entering method " + getCallerMethod(0));
		}
	}

	public static void traceEnteringWithInput(Logger log,String input) {
		if (log.isTraceEnabled()) {
			log.trace("Entering method " + getCallerMethod(0) + " ; " + input);
		}
	}

	/**
	 * If trace is enabled for the logger, logs "Exiting  method " followed by the calling method's name.
	 */
	public static void traceExiting(Logger log) {
		if (log.isTraceEnabled()) {
			log.trace("Exiting  method " + getCallerMethod(0));
		}
	}

	public static void traceExitingWithResult(Logger log,String result) {
		if (log.isTraceEnabled()) {
			log.trace("Exiting  method " + getCallerMethod(0) + " ; Result= " + result);
		}
	}

	// Rethrows the cause of e if it is an Exception or an Error, otherwise rethrows e.
	public static Exception getCause(Exception e) throws Exception
	{
		Throwable cause = e.getCause();
		if(cause == null)
			throw e;

		if(cause instanceof Exception)
			throw (Exception) cause;

		if(cause instanceof Error)
			throw (Error) cause;

		throw e;
	}

	public static Exception throwCauseIncludingMyStacktrace(Exception e) throws Exception
	{
		Throwable cause = e.getCause();
		if(cause == null)
			throw e;

		int lenE = e.getStackTrace().length;
		int lenCause = cause.getStackTrace().length;
		StackTraceElement[] combined = new StackTraceElement[lenE + lenCause];

		System.arraycopy(e.getStackTrace(), 0, combined, 0, lenE);
		System.arraycopy(cause.getStackTrace(), 0, combined, lenE, lenCause);

		cause.setStackTrace(combined);

		if(cause instanceof Error)
			throw (Error) cause;

		if(cause instanceof Exception)
			throw (Exception) cause;

		throw e;
	}

	private static String afterLast(final String subStr, final String str) {
		String result=str;
		int lastIndex =  str.lastIndexOf(subStr);
		int lenStr = str.length();
		if (-1 != lastIndex && lastIndex != lenStr) {
			result = str.substring(lastIndex+subStr.length());
		}
		return result;
	}
}
