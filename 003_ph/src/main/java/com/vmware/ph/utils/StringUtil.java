package com.vmware.ph.utils;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Provides general utility methods that should have been part of
 * java.lang.String but gets over the fact that it is a final class.
 *
 */
public class StringUtil {

   /**
    * Hexadecimal characters.
    */
   private static final char[] hexChar = new char[] {
      '0',
      '1',
      '2',
      '3',
      '4',
      '5',
      '6',
      '7',
      '8',
      '9',
      'A',
      'B',
      'C',
      'D',
      'E',
      'F' };

   /**
    * The default new line separator.
    */
   public static final String newLine = System.getProperty("line.separator");

   /**
    * The default file separator in the current platform (i.e., "/" in Linux ...
    * ).
    */
   public static final String fileSeparator = System.getProperty("file.separator");

   /**
    * Represents the utf-8 encoding.
    */
   public static final Charset UTF8 = Charset.forName("UTF-8");


   /**
    * True if s1.equals(s2) as strings or both are ref null.
    *
    * @param s1
    * @param s2
    * @return true if they are equal (as objects or by value).
    */
   public static boolean equalStrings(String s1, String s2) {
      boolean res = false;
      if (null == s1) {
         if (null == s2) {
            res = true;
         }
      } else {
         res = s1.equals(s2);
      }
      return res;
   }

   /**
    * True if s1 contains s2, or if s2 is ref null.
    *
    * @param s1
    * @param s2
    * @return true if s1 contains s2; a null s2 is contained in anything.
    */
   public static boolean contains(String s1, String s2) {
      boolean res = false;
      if (null == s1) {
         if (null == s2) {
            res = true;
         }
      } else if (null == s2) {
         res = true;
      } else {
         res = s1.contains(s2);
      }
      return res;
   }

   /**
    * Trims a string to having <code>keepLeading</code> characters from the
    * beginning and <code>keepTrailing</code> characters from
    * the end. That is, the string
    *
    * <pre>
    * <code> abcdefghijklmn
    * |    |   |
    * 0    5   9</code>
    * </pre>
    *
    * returns <code>abcde...jklmn</code> if <code>keepLeading</code> = 5 and
    * <code>keepTrailing</code> = 5.
    *
    * @param s
    *           a nonempty string
    *
    * @param keepLeading
    *           the number of leading characters to be kept.
    *
    * @param keepTrailing
    *           the number of trailing characters to be kept.
    *
    * @return the trimmed string, or the string itself if it is not longer
    *         than the result would be
    */
   public static String trimMiddle(String s, int keepLeading, int keepTrailing) {
      String res = s;
      int len = s.length();
      String dots = "...";

      if (len > keepLeading + dots.length() + keepTrailing) {
         res = s.substring(0, keepLeading) + dots + s.substring(len - keepTrailing, len);
      }

      return res;
   }

   /**
    * Obfuscates the string. The idea is to never return an empty string, but
    * show only a short prefix and suffix, so that it would be very difficult
    * to get the entire string from this obfuscated representation.
    *
    * @param s
    * @return the obfuscated string
    */
   public static String obfuscate(String s) {
      String res = "...";

      int len = s.length();

      // keep at most 5 characters on each side
      int chunkSize = Math.min(5, len / 4);

      if (10 < len) {
         res = trimMiddle(s, chunkSize, chunkSize);
      }

      return res;
   }

   /**
    * Indent multi-line text by desired number of tabs.
    *
    * @param text
    * @param depth
    *           number of tabs to indent
    * @param indentFirstLine
    *           Indicates whether to indent the first line as well
    * @return the indented text
    */
   public static String indent(String text, int depth, boolean indentFirstLine) {
      StringBuffer indentBuf = new StringBuffer();
      while (depth-- > 0) {
         indentBuf.append("\t");
      }
      String indent = indentBuf.toString();
      StringBuffer sb = new StringBuffer();
      if (indentFirstLine) {
         sb.append(indent);
      }
      sb.append(
         text == null
            ? "null"
            : text.replace("\n", "\n" + indent));
      return sb.toString();
   }

   /**
    * Creates String off of any Object using Apache ReflectionToStringBuilder
    *
    * @param o
    *           Object to create String off of
    * @param style
    *           Determines object string presentation
    * @param excludeFields
    *           Fields to exclude from the String
    * @return String representing object
    */
   public static String toStringUsingReflection(Object o, ToStringStyle style, String... excludeFields) {
      ReflectionToStringBuilder reflectionToStringBuilder = new ReflectionToStringBuilder(o, style);
      reflectionToStringBuilder.setAppendStatics(true);
      reflectionToStringBuilder.setAppendTransients(true);
      reflectionToStringBuilder.setExcludeFieldNames(excludeFields);
      return reflectionToStringBuilder.toString();
   }

   /**
    * String representation of an Object, created using reflection with
    * multi-line style
    *
    * @param o
    * @param excludeFields
    * @return String representing object
    */
   public static String toStringMultilineUsingReflection(Object o, String... excludeFields) {
      return toStringUsingReflection(o, ToStringStyle.MULTI_LINE_STYLE, excludeFields);
   }

   /**
    * String representation of an Object, created using reflection with short
    * prefix style
    *
    * @param o
    * @param excludeFields
    * @return String representing object
    */
   public static String toStringShortPrefixUsingReflection(Object o, String... excludeFields) {
      return toStringUsingReflection(o, ToStringStyle.SHORT_PREFIX_STYLE, excludeFields);
   }

   /**
    * String representation of an Object, created using reflection with simple
    * style
    *
    * @param o
    * @param excludeFields
    * @return String representing object
    */
   public static String toStringSimpleUsingReflection(Object o, String... excludeFields) {
      return toStringUsingReflection(o, ToStringStyle.SIMPLE_STYLE, excludeFields);
   }

   /**
    * Returns a string containing the args to the method separated by a comma.
    * Catches and suppresses any exception that might occur from an object
    * that throws an exception on toString such as a generated proxy.
    *
    * @param methodArguments
    * @return the arguments as a comma separated string
    */
   public static String toString(Object... methodArguments) {
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < methodArguments.length; i++) {
         if (i != 0) {
            // add a commas to separate between arguments.
            sb.append(", ");
         }
         try {
            sb.append(methodArguments[i]);
         } catch (Throwable t) {
            sb.append("<failed to evaluate. Is this object a Proxy?>");
         }
      }

      return sb.toString();
   }

   /**
    * Gets the hex string of a byte.
    *
    * @param b
    *           A byte.
    * @return The hex string corresponding to the byte.
    */
   public static String toHexString(byte b) {
      int high = (b & 0xf0) >>> 4;
      int low = b & 0x0f;

      // interned so that equal results share one instance
      return new String(new char[] { hexChar[high], hexChar[low] })
            .intern();
   }

   /**
    * Gets the hex strings of a byte array.
    *
    * @param b
    *           A byte array.
    * @return The hex string dump corresponding to the bytes.
    */
   public static String[] toHexString(byte[] b) {
      String[] result = new String[b.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = toHexString(b[i]);
      }
      return result;
   }

   /**
    * Formats a time interval as <code>HH:mm:ss.SSS</code>.
    *
    * @param l
    *           The time interval in milliseconds.
    * @return The time as string.
    */
   public static String toTimeInterval(long l) {
      long hr = TimeUnit.MILLISECONDS.toHours(l);
      long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
      long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) -
         TimeUnit.MINUTES.toMillis(min));
      long ms = TimeUnit.MILLISECONDS.toMillis(l - TimeUnit.HOURS.toMillis(hr) -
         TimeUnit.MINUTES.toMillis(min) - TimeUnit.SECONDS.toMillis(sec));

      return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
   }

   /**
    * Checks quickly whether a string contains any characters.
    *
    * @param s
    *           The string to be checked.
    * @return <code>true</code> in case the string is <code>null</code> or
    *         empty. Otherwise the method returns <code>false</code>.
    */
   public static boolean isEmptyOrNull(String s) {
      boolean isNull = s == null;
      boolean isEmpty = isNull
            ? true
            : s.isEmpty();
      return isNull || isEmpty;
   }

   /**
    * Rejects a blank string.
    *
    * @param s
    *           The string being checked.
    * @param message
    *           The message of the exception.
    * @throws IllegalArgumentException
    *            if the string is {@code null}, empty or only white space
    */
   public static void throwOnBlankString(String s, String message) {
      if (isTrimmedEmptyOrNull(s)) {
         throw new IllegalArgumentException(message);
      }
   }

   /**
    * Checks if a string is empty or {@code null} after trimming
    *
    * @param s
    *           The string being checked.
    * @return {@code true} if the string represents an empty string
    */
   public static boolean isTrimmedEmptyOrNull(String s) {
      boolean result = isEmptyOrNull(s);
      if (!result) {
         result = s.trim().isEmpty();
      }
      return result;
   }

   /**
    * Chops off the part of the string up to and including the last instance
    * of a particular substring.
    *
    * @param subStr
    *           The string to be searched for.
    * @param str
    *           The string to be searched.
    * @return the sequence after the substring or the whole sequence if
    *         the substring is not found
    */
   public static String afterLast(String subStr, String str) {
      String result = str;
      int lastIndex = str.lastIndexOf(subStr);
      int lenStr = str.length();

      // only cut when the substring was found
      if (-1 != lastIndex &&
            lastIndex != lenStr)
      {
         result = str.substring(lastIndex + subStr.length());
      }
      return result;
   }

   /**
    * Unwraps a base64 encoded string. {@code null} is treated as a valid
    * encoding so a {@code null} value will be returned.
    * @param base64 a base64 encoded string.
    * @return the input string in plain text, or {@code null} if a {@code null}
    *         was encoded.
    */
   private static String base64Decode(String base64) {
      // null is a valid encoding for null
      if (null == base64) {
         return null;
      }

      byte[] decoded = Base64.decodeBase64(base64.getBytes(UTF8));

      return new String(decoded, UTF8);
   }

   /**
    * Validates and unwraps a base64 encoded string.
    * @param base64 a base64 encoded string.
    * @return the input string in plain text.
    * @throws IllegalArgumentException if the string is not base64 encoded.
    */
   public static String base64DecodeWithCheck(String base64) throws IllegalArgumentException {
      byte[] bytes = base64.getBytes(UTF8);
      if(!Base64.isBase64(bytes)) {
         throw new IllegalArgumentException("Provided string contains non-base64 characters. "
               + "The string was " + base64);
      }

      return base64Decode(base64);
   }

   /**
    * Base64 encodes a string.
    *
    * @param input
    *           The input to be encoded.
    * @return The base64 encoded representation as string.
    */
   public static String base64Encode(String input) {
      if (null == input) {
         return null;
      }
      byte[] bytes = input.getBytes(UTF8);
      byte[] encoded = Base64.encodeBase64(bytes);
      return new String(encoded);
   }

   /**
    * Convert a two points in time expressed in milliseconds into a textual
    * representation of the corresponding period, prefixed with <code>P</code>.
    * Accuracy up to milliseconds. Absolute value is considered.
    *
    * @param start
    *           A time point.
    * @param end
    *           The second time point.
    *
    * @return the textual representation of the period.
    */
   public static String periodToString(long start, long end) {
      long diff = Math.abs(end - start);

      long diffMillis = diff % 1000;
      long diffSeconds = (diff / 1000) % 60;
      long diffMinutes = (diff / (60 * 1000)) % 60;
      long diffHours = (diff / (60 * 60 * 1000)) % 24;
      long diffDays = diff / (24 * 60 * 60 * 1000);

      assert (diffHours < 24);
      assert (diffMinutes < 60);
      assert (diffSeconds < 60);
      assert (diffMillis < 1000);

      // constructed in the order days, hours, minutes, seconds

      String res = "";

      if (0 < diffDays) {
         res += "" + diffDays + "D";
      }

      if (0 < diffHours) {
         res += diffHours + "H";
      }

      if (0 < diffMinutes) {
         res += diffMinutes + "M";
      }

      boolean hasSeconds = 0 < diffSeconds;
      if (hasSeconds) {
         res += diffSeconds;
      }

      boolean hasMillis = 0 < diffMillis;
      if (hasMillis) {
         // all milliseconds need to be padded with 0s and cleaned
         // to remove trailing 0s.
         if (!hasSeconds) {
            // if we don't have seconds, but have
            // milliseconds, we need 0.
            res += "0";
         }
         String sDiffMillis = "000" + diffMillis;
         sDiffMillis = sDiffMillis.substring(sDiffMillis.length() - 3);

         // remove ending zeroes.
         if (sDiffMillis.endsWith("0")) {
            sDiffMillis = sDiffMillis.substring(0, sDiffMillis.length() - 1);
         }
         if (sDiffMillis.endsWith("0")) {
            sDiffMillis = sDiffMillis.substring(0, sDiffMillis.length() - 1);
         }

         res += "." + sDiffMillis;
      }

      if (hasMillis || hasSeconds) {
         res += "S";
      }

      if (res.isEmpty()) {
         res = "0.0S";
      }

      return "P" + res;
   }
}
