/*
 * Turns localized message files on the classpath into Extension.ResourceInfo entries. For each of
 * six locales and three module files, it reads localeDir/locale/file as UTF-8, skips blank, "#"
 * and "signature" lines, and parses each other line as key="value". Keys get the extension key as
 * a prefix, and {name} placeholders become [data.name]. A file that is missing or yields no pairs
 * adds no entry, so the result holds at most 18.
 */
package com.vmware.ph.common.vsphere.extension;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.exceptions.system.ReadFailed;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.KeyValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Loads extension resources (locale)
 */
class ResourceLoader {

   private final String localeDir;
   private final Class localeResourceClass;
   private final String extensionKey;

   /**
    * Supported locales by VC
    */
   private static final String EN = "en";
   private static final String DE = "de";
   private static final String FR = "fr";
   private static final String JA = "ja";
   private static final String KO = "ko";
   private static final String ZH_CN = "zh_CN";
   /**
    * This order sets the order of the returned entries: every module of "en" first, then of "de",
    * and so on.
    */
   private static final List<String> locales = Arrays.asList(EN, DE, FR, JA, KO, ZH_CN);

   /** Supported resource modules by VC */
   private static final String ALARM_VMSG = "alarm.vmsg";
   private static final String EVENT_VMSG = "event.vmsg";
   private static final String EXTENSION_VMSG = "extension.vmsg";
   /**
    * The module name is the file name without ".vmsg", for example "alarm".
    */
   private static final List<String> files = Arrays.asList(ALARM_VMSG, EVENT_VMSG, EXTENSION_VMSG);

   public ResourceLoader(String localeDir, String extensionKey) {
      this(ResourceLoader.class, localeDir, extensionKey);
   }

   ResourceLoader(Class localeResourceClass, String localeDir, String extensionKey) {
      this.localeResourceClass = localeResourceClass;
      this.extensionKey = extensionKey;
      this.localeDir = localeDir;

      // The directory is checked once, at construction, so a wrong localeDir fails at once with
      // Bug instead of later during loadResources.
      if (this.localeResourceClass.getResource(localeDir) == null) {
         throw new Bug("The specified extention locale directory was not found " + localeDir);
      }
   }

   /** Load resources from localeDir */
   public Extension.ResourceInfo[] loadResources() {

      final ArrayList<Extension.ResourceInfo> resourceInfoList = new ArrayList<>();
      // Fetched here only for the log message that follows.
      URL rootResourceFolder = localeResourceClass.getResource(localeDir);
      System.out.println("Loading resources from " + rootResourceFolder.toString());

      for (final String locale : locales) {
         for (final String vmsg : files) {
            final Extension.ResourceInfo resInfo = new Extension.ResourceInfo();
            resInfo.setLocale(locale);
            resInfo.setModule(FilenameUtils.removeExtension(vmsg));

            // For example, localeDir "/locale", locale "de" and "event.vmsg" give
            // "/locale/de/event.vmsg".
            final KeyValue[] keyValueArray =
                  readData(String.format("%s/%s/%s", localeDir, locale, vmsg));

            // VC api requires non-empty data for ResourceInfo object in this case
            if (keyValueArray.length != 0) {
               // Data is set and the entry kept only when at least one pair was read.
               resInfo.setData(keyValueArray);
               resourceInfoList.add(resInfo);
            }
         }
      }
      return resourceInfoList.toArray(new Extension.ResourceInfo[0]);
   }

   private KeyValue[] readData(String resourcePath) {

      final ArrayList<KeyValue> pairList = new ArrayList<>();
      URL rootResourceFolder = localeResourceClass.getResource(resourcePath);

      // A missing file yields an empty array, so that locale and module pair is skipped rather
      // than treated as an error.
      if (rootResourceFolder == null) {
         return new KeyValue[] {};
      }

      try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
            localeResourceClass.getResourceAsStream(resourcePath), "UTF-8"))) {

         String line = null;
         while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("signature")) {
               continue;
            }
            // A single malformed line stops the whole load: ParseException becomes Bug, and an I/O
            // error becomes ReadFailed.
            final KeyValue pair = parseLine(line);
            final KeyValue extensionLocalePair = convertToExtensionLocaleFormat(pair);
            pairList.add(extensionLocalePair);
         }
      } catch (final IOException ex) {
         throw new ReadFailed("Error while reading resource file:" + resourcePath, ex);
      } catch (final ParseException pe) {
         throw new Bug("Error while parsing resource file:" + resourcePath, pe);
      }
      return pairList.toArray(new KeyValue[0]);
   }

   private KeyValue parseLine(String line) throws ParseException {
      // Splits at the first '=', so the value may itself contain '='; for example, a = "x=y" gives
      // key "a" and value "x=y".
      final int separatorIndex = line.indexOf('=');

      if (-1 == separatorIndex) {
         throw new ParseException("Missing key/value separator.", -1);
      }
      final String key = line.substring(0, separatorIndex).trim();

      if (key.isEmpty()) {
         throw new ParseException("Empty key", -1);
      }
      String value = line.substring(separatorIndex + 1).trim();

      // Note: So far file parsing does not support multiline values!
      if (!(value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))) {
         // Length above 1 rejects a lone quote character; "" passes and yields an empty value.
         throw new ParseException("The value have to be enclosed in quotation marks", -1);
      }
      // remove quotes
      value = value.substring(1, value.length() - 1);

      final KeyValue pair = new KeyValue();

      pair.setKey(key);
      pair.setValue(value);

      return pair;
   }

   private KeyValue convertToExtensionLocaleFormat(KeyValue pair) {
      // transform key
      final String newKey = extensionKey + "." + pair.getKey();
      // For example, extension key "com.vmware.ph" and key "alarm.name" give
      // "com.vmware.ph.alarm.name".
      pair.setKey(newKey);

      // transform pattern given with '{pattern}' to '[data.pattern]'
      String newValue = pair.getValue().replace("{", "[data.");
      // Every brace is replaced separately, so "Host {host} down" becomes "Host [data.host] down",
      // and an unpaired brace is replaced too.
      newValue = newValue.replace("}", "]");

      // The parsed pair is changed in place and returned, not copied.
      pair.setValue(newValue);
      return pair;
   }
}
