package com.vmware.ph.client.common;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class StringUtil {

   private static final char[] hexChar = { '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
   public static final String newLine = System.getProperty("line.separator");
   public static final String fileSeparator = System
                                               .getProperty("file.separator");

   // === UTF8 ==============================================================
   public static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * A string <code>null</code>-safe equality function, i.e. it returns
    * <code>true</code> only when:
    * <ul>
    * <li>arg strings are both not <code>null</code> and they are equal.
    * <li>both strings are <code>null</code>.
    * </ul>
    * Returns false otherwise, that is either for different non-null strings,
    * or one of the strings is <code>null</code>, but other is not.
    *
    * @param s1 - first string
    * @param s2 - second string
    * @return - true, when the two strings have the same contents, false
    *         otherwise.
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
    * A string <code>null</code>-safe similar to equalStrings function, except
    * that the test being made is <code>s1 contains s2</code> rather than
    * <code>s1 equalsTo s2</code>.
    *
    * In other words, for non-null parameters the result is true when
    * <code>s1</code> contains substring <code>s2</code>.
    *
    * <code>null</code> parameters are treated in a way that <code>null</code>
    * contains <code>null</code> and everything else contains <code>null</code>,
    * but <code>null</code> does not contain non-null.
    *
    * Returns false otherwise.
    *
    * @param s1 - the first string
    * @param s2 - the second string
    * @return - true when the first contains the second. False otherwise.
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
    * This method takes a string, and prints only a leading and a trailing parts
    * of it. The method will insert an ellipsis (three dots) between the two
    * blocks, if the string is long enough: it is usually the case, when the
    * string is at least "ellipsis length" characters longer, than the sum of
    * block lengths. If the string is not long enough, it is returned unchanged.
    *
    * @param s string to trim
    * @param keepLeading the block length to keep at the beginning
    * @param keepTrailing the block length to keep at end. Assumed that keepLeading + keepTrailing is less
    *           than the string length.
    * @return if the string is long enough as discussed above, then '[keepLeading
    *         characters]" + "..." + "[keepTrailing trailing characters]" is returned.
    *         Otherwise, the original string is returned unchanged.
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
    * Obfuscates the string in order to hide sensitive information under user
    * identifiable strings. For strings of 10 or fewer characters an ellipsis
    * (...) is returned. For longer strings, leading and trailing characters
    * (a quarter of the length, but at most five) are echoed back and an
    * ellipsis is put in between.
    *
    * @param s the input which is obfuscated
    * @return the obfuscated version of arg string.
    */
   public static String obfuscate(String s) {
      String res = "...";
      int len = s.length();
      int chunkSize = Math.min(5, len / 4);
      if (10 < len) {
         res = trimMiddle(s, chunkSize, chunkSize);
      }
      return res;
   }

   /**
    * Indents block of text. Every line after the first is indented with depth
    * tabs; the first line is indented only when indentFirstLine is true.
    * A <code>null</code> text is rendered as "null".
    *
    * @param text - block of text;
    * @param depth - how many tabs to append;
    * @param indentFirstLine - whether the first line is indented as well;
    *
    * @return the indented block of text String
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
      sb.append(null == text ? "null" : text.replace("\n", "\n" + indent));

      return sb.toString();
   }

   /**
    * Converts o to string using reflection, including static and transient
    * fields.
    *
    * @param o
    * @param style the style of the output
    * @param excludeFields Excluded fields. Might be null.
    * @return String representation of o.
    */
   public static String toStringUsingReflection(Object o,
         ToStringStyle style, String ... excludeFields) {
      ReflectionToStringBuilder reflectionToStringBuilder =
            new ReflectionToStringBuilder(o, style);
      reflectionToStringBuilder.setAppendStatics(true);
      reflectionToStringBuilder.setAppendTransients(true);
      reflectionToStringBuilder.setExcludeFieldNames(excludeFields);

      return reflectionToStringBuilder.toString();
   }

   /**
    * Creates a multiline string for parameter o. The output is created using
    * reflection over the fields of o, but will exclude names in the
    * excludeFields array. null parameter value is tolerated.
    *
    * @param o
    * @param excludeFields Excluded fields. Might be null.
    *
    * @return String representation of o.
    */
   public static String toStringMultilineUsingReflection(Object o,
      String ... excludeFields) {
      ToStringStyle style = ToStringStyle.MULTI_LINE_STYLE;
      return toStringUsingReflection(o, style, excludeFields);
   }

   /**
    * Creates a string with a short class name prefix for parameter o. The
    * output is created using reflection over the fields of o, but will exclude
    * names in the excludeFields array. null parameter value is tolerated.
    *
    * @param o
    * @param excludeFields Excluded fields. Might be null.
    *
    * @return String representation of o.
    */
   public static String toStringShortPrefixUsingReflection(Object o,
      String ... excludeFields) {
      ToStringStyle style = ToStringStyle.SHORT_PREFIX_STYLE;
      return toStringUsingReflection(o, style, excludeFields);
   }

   /**
    * Creates a simple string for parameter o. The output is created using
    * reflection over the fields of o, but will exclude names in the
    * excludeFields array. null parameter value is tolerated.
    *
    * @param o
    * @param excludeFields Excluded fields. Might be null.
    *
    * @return String representation of o.
    */
   public static String toStringSimpleUsingReflection(Object o,
      String ... excludeFields) {
      ToStringStyle style = ToStringStyle.SIMPLE_STYLE;
      return toStringUsingReflection(o, style, excludeFields);
   }

   /**
    * Method intended to be used in the call tracings,
    * e.g.,<code> log.trace("ENTERING: " +
    * Thread.currentThread().getStackTrace()[1].getMethodName() ); </code>
    *
    * Given array of methodArguments, it composes comma separated string out of
    * string representation of methodArguments. The string representations are
    * looked up from Object.toString functions.
    *
    * @param methodArguments - arguments
    * @return - comma separated string representation of each argument.
    */
   public static String toString(Object... methodArguments) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < methodArguments.length; i++) {
         if (i != 0) {
            sb.append(", ");
         }
         // Something wrong may occur. For example, if the Object is a Proxy,
         // its toString may throw. To be on the safe side, the conversion
         // of the object into String is wrapped in a block, and a
         // placeholder message is appended if anything wrong happens.
         try {
            sb.append(methodArguments[i]);
         } catch (Throwable t) {
            sb.append("<failed to evaluate. Is this object a Proxy?>");
         }

      }
      return sb.toString();
   }

   /**
    * Hex String representation of byte
    *
    * @param b input byte
    * @return byte representation in hex
    */
   public static String toHexString(byte b) {
      int high = (b & 0xF0) >>> 4;
      int low = b & 0x0F;
      return (new String(new char[] { hexChar[high], hexChar[low] })).intern();
   }

   /**
    * Hex String representation of byte
    *
    * @param b input bytes
    * @return array of strings representation hex of each element in input array
    */
   public static String[] toHexString(byte[] b) {
      String[] result = new String[b.length];

      for (int i = 0; i < result.length; i++) {
         result[i] = toHexString(b[i]);
      }
      return result;
   }

   /**
    * Try to create human readable string representation of a milliseconds
    * interval.
    *
    * @param interval in milliseconds
    * @return human readable string of the milliseconds interval
    */
   public static String toTimeInterval(long interval) {
      long hr = TimeUnit.MILLISECONDS.toHours(interval);
      long min = TimeUnit.MILLISECONDS.toMinutes(interval -
                  TimeUnit.HOURS.toMillis(hr));
      long sec = TimeUnit.MILLISECONDS.toSeconds(interval -
                  TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
      long ms = TimeUnit.MILLISECONDS.toMillis(interval -
                  TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min) -
                  TimeUnit.SECONDS.toMillis(sec));
      return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
   }

   /**
    * Testing if the given string is empty or null.
    */
   public static boolean isEmptyOrNull(String s) {
      boolean isNull = (s == null);
      boolean isEmpty = isNull ? true : s.isEmpty();
      return isNull || isEmpty;
   }

   /**
    * Testing if the given string is empty, null or contains only white
    * characters.
    */
   public static boolean isTrimmedEmptyOrNull(String s) {
      boolean result = isEmptyOrNull(s);
      if (!result) {
         result = s.trim().isEmpty();
      }
      return result;
   }

   public static String afterLast(String subStr, String str) {
      String result = str;
      int lastIndex = str.lastIndexOf(subStr);
      int lenStr = str.length();
      if ((-1 != lastIndex) && (lastIndex != lenStr)) {
         result = str.substring(lastIndex + subStr.length());
      }
      return result;
   }

   /**
    * Dumb base64 decoder.
    *
    * @param base64
    * @return null when base64 is null. The decoded string otherwise.
    */
   private static String base64Decode(String base64) {
      if (null == base64) {
         return null;
      }

      byte[] decoded = Base64.decodeBase64(base64.getBytes(UTF8));
      return new String(decoded, UTF8);
   }

   /**
    * Checks if parameter base64 is in base64 format.
    *
    * @param base64
    * @return Decoded base64, if in base 64 format
    * @throws IllegalArgumentException if the string does not look like a base64
    *            string.
    */
   public static String base64DecodeWithCheck(String base64)
         throws IllegalArgumentException {
      byte[] bytes = base64.getBytes(UTF8);
      if (!Base64.isArrayByteBase64(bytes)) {
         throw new IllegalArgumentException(
            "Provided string contains non-base64 characters. The string was " +
                  base64);
      }
      return base64Decode(base64);
   }

   /**
    * Simple wrapper to apache base64.
    *
    * @param input
    * @return null when param input is null. The base64 encoded string
    *         otherwise.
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
    * @param start start period used for conversion
    * @param end end period used for conversion
    *
    * @return ISO 8601 like duration string between the two periods
    */
   public static String periodToString(long start, long end) {
      final long diff = Math.abs(end - start);
      final long diffMillis = diff % 1000;
      final long diffSeconds = (diff / 1000) % 60;
      final long diffMinutes = (diff / (60 * 1000)) % 60;
      final long diffHours = (diff / (3600 * 1000)) % 24;
      final long diffDays = diff / (86400 * 1000);

      assert diffHours < 24;
      assert diffMinutes < 60;
      assert diffSeconds < 60;
      assert diffMillis < 1000;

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
      final boolean hasSeconds = (0 < diffSeconds);
      if (hasSeconds) {
         res += diffSeconds;
      }

      final boolean hasMillis = (0 < diffMillis);
      if (hasMillis) {
         if (!hasSeconds) {
            // For syntax correctness, e.g. P0.007S
            res += "0";
         }
         String sDiffMillis = "000" + diffMillis;
         sDiffMillis = sDiffMillis.substring(sDiffMillis.length() - 3);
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
