/*
 * Command-line front end that treats the first argument as a command (upload, get-manifest or
 * version) and the remaining arguments as flag/value pairs, then drives a PhClient for the chosen
 * operation. main dispatches to doUpload or doGetManifest. Each of these validates its required
 * options and gets a client through getClient. getClient assembles a PhClientBuilder from either a
 * properties file or defaults, plus the -h, -retries and -enableHttps options. Each operation
 * closes its client in a finally block, and main turns the outcome into a printed succeeded/failed
 * line and a process exit status of 0 or 1.
 */
package com.vmware.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.impl.PhClientBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/** This class provides command line access to the PH client */
public class ConsoleApp {
   /**
    * Shared option syntax appended to both example messages; bracketed options are optional, and
    * -c is required by both commands.
    */
   private static final String COMMON_PARAMS = "-c <collector ID> "
            + "[-i <instance ID>] "
            + "[-properties <property file>] "
            + "[-h <api server host name>] "
            + " [-retries <max retries>] "
            + "[-enableHttps] "
            + "+ \n";

   private static final String GET_MANIFEST_COMMAND = "get-manifest";
   private static final String UPLOAD_COMMAND = "upload";
   private static final String VERSION_COMMAND = "version";

   private static final String UPLOAD_EXAMPLE_MESSAGE = "Example: "
            + "upload -f < file name> -u <upload ID> "
            + COMMON_PARAMS;

   private static final String GET_MANIFEST_EXAMPLE_MESSAGE = "Example: "
            + "get-manifest "
            + COMMON_PARAMS;

   /**
    * Usage footer that printHelpMessage appends to every error prefix.
    */
   private static final String TOOL_USAGE_MESSAGE = "\nUsage: \njava -jar ph-api-client-"
            + "dev-all.jar <command> "
            + "[options [parameters]]"
            + "\n"
            + "commands: "
            + UPLOAD_COMMAND
            + ", "
            + GET_MANIFEST_COMMAND
            + ", "
            + VERSION_COMMAND;

   /**
    * System.exit is reached only after a command has been dispatched; the no-argument case and an
    * upload with fewer than three arguments return early, so neither prints the succeeded/failed
    * line.
    */
   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         printHelpMessage("Icorrect usage! \n");
         return;
      }

      String command = args[0];
      boolean successful = false;
      switch (command) {
      case VERSION_COMMAND:
         System.out.println("PhoneHome client lib version \"" + LibVersion.VERSION + "\"");
         successful = true;
         break;
      case UPLOAD_COMMAND:
         // This is only a minimum-count check; for example "upload -f a.txt" passes it and is then
         // rejected by doUpload because -c is missing.
         if (args.length < 3) {
            printHelpMessage("Icorrect usage of upload:\n" + UPLOAD_EXAMPLE_MESSAGE + "\n\n");
            return;
         }

         successful = doUpload(args);
         break;

      case GET_MANIFEST_COMMAND:
         // A null manifest means validation or client setup has already failed and printed its own
         // message.
         String manifest = doGetManifest(args);
         if (manifest == null) {
            break;
         }

         successful = true;
         System.out.println("Manifest:[" + manifest + "]");
         break;

      default:
         printHelpMessage("Unknown command! " + command + "\n");
      }

      // An unknown command also ends up here with successful still false, so it reports failure
      // and exits with status 1.
      if (!successful) {
         System.out.println("\n" + command + " failed!");
      } else {
         System.out.println("\n" + command + " succeeded!");
      }

      System.exit(successful ? 0 : 1);
   }

   /**
    * Returns null on each failure it reports itself; exceptions thrown by the client propagate out
    * of main.
    */
   private static String doGetManifest(String[] args) throws Exception {
      String collectorId = getOptionValue("-c", args);
      if (StringUtils.isBlank(collectorId)) {
         printHelpMessage("A collector ID must be specified.\n" + GET_MANIFEST_EXAMPLE_MESSAGE + "\n\n");
         return null;
      }

      // instanceId is null when -i is absent and is passed to the client as is.
      String instanceId = getOptionValue("-i", args);

      PhClient client = getClient(args);
      if (client == null) {
         return null;
      }

      try {
         return client.getManifest(collectorId, instanceId);
      } finally {
         client.close();
      }
   }

   /**
    * Checks -f, -c and -u in that order and stops at the first blank one; -i is optional.
    */
   private static boolean doUpload(String[] args) throws Exception {
      String fileName = getOptionValue("-f", args);
      if (StringUtils.isBlank(fileName)) {
         printHelpMessage("A file name must be specified.\n" + UPLOAD_EXAMPLE_MESSAGE + "\n\n");
         return false;
      }

      String collectorId = getOptionValue("-c", args);
      if (StringUtils.isBlank(collectorId)) {
         printHelpMessage("A collector ID must be specified.\n" + UPLOAD_EXAMPLE_MESSAGE + "\n\n");
         return false;
      }

      String uploadId = getOptionValue("-u", args);
      if (StringUtils.isBlank(uploadId)) {
         printHelpMessage("An upload ID must be specified.\n" + UPLOAD_EXAMPLE_MESSAGE + "\n\n");
         return false;
      }

      String instanceId = getOptionValue("-i", args);
      return uploadFile(args, fileName, collectorId, instanceId, uploadId);
   }

   private static boolean uploadFile(String[] args, String fileName, String collectorId, String instanceId, String uploadId)
            throws IOException {
      File fileToUpload = new File(fileName);
      // Only existence is checked here; read errors surface from the client's upload call.
      if (!fileToUpload.exists()) {
         printHelpMessage("The file '" + fileToUpload.getAbsolutePath() + "' doesn't exist!\n");
         return false;
      }

      PhClient client = getClient(args);
      if (client == null) {
         return false;
      }

      try {
         // upload returns a Future, so the work proceeds asynchronously while this thread polls
         // it.
         Future<?> result = client.upload(collectorId, instanceId, uploadId, fileToUpload);
         System.out.print("Uploading");

         // Each pass prints one progress dot and waits up to 10 seconds; a timeout just loops
         // again, and completion ends the loop. If the task failed, get throws, and the outer
         // catch turns that into a false result.
         while (!result.isDone()) {
            try {
               System.out.print(".");
               result.get(10, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
               // timeout - noop
            }
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         // The client is closed only after the Future is done or has failed, so it is not closed
         // under a running upload.
         client.close();
      }
   }

   private static PhClient getClient(String[] args) throws IOException {
      PhClientBuilder builder = getBuilder(args);
      if (builder == null) {
         return null;
      }

      return builder.build();
   }

   /**
    * Returns null only when the named properties file does not exist. -h is consulted only when
    * -properties is blank, so a properties file takes precedence over it.
    */
   private static PhClientBuilder getBuilder(String[] args) throws IOException {
      PhClientBuilder builder;
      String propsFileName = getOptionValue("-properties", args);
      if (StringUtils.isBlank(propsFileName)) {
         String serverHostName = getOptionValue("-h", args);
         Properties props = new Properties();
         // When -h is absent, the empty Properties leaves the host to the builder's defaults.
         if (serverHostName != null) {
            props.put("ph-server.hostname", serverHostName);
         }
         builder = PhClientBuilder.createWithDefaults(props);
      } else {
         Properties properties = loadProperties(propsFileName);
         if (properties == null) {
            return null;
         }

         builder = PhClientBuilder.create(properties);
      }

      String retriesString = getOptionValue("-retries", args);
      if (!StringUtils.isBlank(retriesString)) {
         try {
            int retries = Integer.parseInt(retriesString);
            builder.setMaxRetries(retries);
         } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            printHelpMessage("Icorrect usage of upload:\n" + UPLOAD_EXAMPLE_MESSAGE + "\n\n");
         }
      }

      // -enableHttps is a bare flag with no value, so only its presence is tested.
      boolean isHttpsEnabled = isOptionalParamPresent("-enableHttps", args);
      if (isHttpsEnabled) {
         builder.enableHttps();
      }

      return builder;
   }

   private static Properties loadProperties(String propsFileName) throws IOException, FileNotFoundException {
      File propsFile = new File(propsFileName);
      if (!propsFile.exists()) {
         printHelpMessage("The file '" + propsFile.getAbsolutePath() + "' doesn't exist!\n");
         return null;
      }

      Properties properties = new Properties();
      try (FileInputStream inputStream = new FileInputStream(propsFile)) {
         properties.load(inputStream);
      }

      return properties;
   }

   /**
    * Returns the argument after the first occurrence of option, or null if the option is absent or
    * is the last argument. For example, {"upload","-f","-c","x"} with "-f" yields "-c", because
    * the next token is not checked for being a flag.
    */
   private static String getOptionValue(String option, String[] args) {
      String value = null;
      for (int i = 0; i < args.length; i++) {
         if (option.equals(args[i])) {
            if (i < args.length - 1) {
               value = args[i + 1];
            }

            // Stops at the first match, so a repeated option keeps its first value.
            break;
         }
      }

      return value;
   }

   private static boolean isOptionalParamPresent(String option, String[] args) {
      for (int i = 0; i < args.length; i++) {
         if (option.equals(args[i])) {
            return true;
         }
      }

      return false;
   }

   private static void printHelpMessage(String prefixMessage) {
      System.out.println(prefixMessage + TOOL_USAGE_MESSAGE);
   }
}
