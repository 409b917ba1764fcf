/*
 * Writes each payload with its envelope to an audit file through logback. The constructor
 * validates the configured path: it creates the file and any missing parent directories if needed,
 * and requires write access. It also checks that the rotation size parses. Each persistPayload
 * call builds a fresh LoggerWriter from the stored config and has PayloadSerializer emit the
 * payload through an RDF sequence serializer over that writer. It then closes the writer.
 */
package com.vmware.ph.client.api.commondataformat.persistence;

import ch.qos.logback.core.util.FileSize;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.InvalidFilePathException;
import com.vmware.ph.client.common.FileSystemOperationsWrapper;
import com.vmware.ph.common.audit.AuditFileConfig;
import com.vmware.ph.extension.AuditFilePayloadExtension;
import com.vmware.ph.utils.StringUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditFilePayloadPersister implements AuditFilePayloadExtension {

   private static final Logger log = LoggerFactory.getLogger(AuditFilePayloadPersister.class);

   /**
    * Static and shared by every instance, so all persisters obtain writers and File objects
    * through these two.
    */
   private static LoggerWriterFactory loggerWriterFactory = new LoggerWriterFactory();
   private static FileSystemOperationsWrapper fileFactory = new FileSystemOperationsWrapper();

   private final PayloadSerializer serializer;
   private AuditFileConfig config;

   /**
    * <b>AuditFilePayloadPersister</b> is a constructor for auditFile config.
    * {@link AuditFilePayloadPersister} will write captured payloads to requested path.
    *
    * @param config
    *           used for customizing whether and where payloads should be persisted (local audit file access, rotation
    *           policy)
    */
   public AuditFilePayloadPersister() {
      this.serializer = new PayloadSerializer();
   }

   public AuditFilePayloadPersister(AuditFileConfig config) {
      // Runs before the fields are set, so a bad path aborts construction. A missing file is
      // created on disk here, before any payload is written.
      AuditFilePayloadPersister.validateFilePath(config.getFilePath());
      AuditFilePayloadPersister.validateRotationConfig(config);

      this.config = config;
      this.serializer = new PayloadSerializer();
   }

   @Override
   public void persistPayload(Payload payload, PayloadEnvelope envelope)
         throws IOException {
      // A new writer, and with it a new logback logger and appender, is built for each call. The
      // finally block stops it even when serialization throws.
      LoggerWriter writer = loggerWriterFactory.createLoggerWriter(this.config);

      try {
         CdfSequenceSerializer seqSerializer =
               CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(writer);
         this.serializer.serialize(payload, envelope, seqSerializer);
      } finally {
         // Closing flushes the last buffered characters into the file; without it up to 1024
         // characters of the payload would not be logged.
         writer.close();
      }
   }

   /**
    * Validates the config as the constructor does; the audit file is written as it says from now on.
    */
   @Override
   public void setAuditFileConfiguration(AuditFileConfig config) {
      AuditFilePayloadPersister.validateFilePath(config.getFilePath());
      AuditFilePayloadPersister.validateRotationConfig(config);
      this.config = config;
   }

   @Override
   public void persistCdfAble(CdfAble cdf) throws IOException {
      LoggerWriter writer = loggerWriterFactory.createLoggerWriter(this.config);
      try {
         CdfSequenceSerializer seqSerializer =
               CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(writer);
         seqSerializer.write(cdf);
         seqSerializer.close();
      } finally {
         writer.close();
      }
   }

   static void validateFilePath(String filePath) {
      StringUtil.throwOnBlankString(filePath, "filePath should not be blank.");

      log.debug("validating path to audit file : " + filePath);

      File file = fileFactory.createFileObject(filePath);
      // exists, so it must not be a directory
      if (file.exists()) {
         // A directory at the path is refused, while an existing regular file is kept as it is.
         if (file.isDirectory()) {
            throw new InvalidFilePathException(filePath + " exists and is a directory, but it should be a file.");
         }
      } else {
         // does not exist, needs to be created
         AuditFilePayloadPersister.createParentDirs(file);
         AuditFilePayloadPersister.createFile(file);
      }

      // it should be able to write to the file
      if (!file.canWrite()) {
         // Checked after any creation, so both an existing file and a newly created one must be
         // writable; the message is logged and then thrown.
         StringBuilder sb = new StringBuilder();
         sb.append("Payload audit file persistence is enabled, but there is no write access to the audit file ")
               .append(filePath)
               .append(".As a result the Payload upload operation cannot be completed.")
               .append(" In order to successfully upload a Payload, please provide write access to the audit file,")
               .append(" or disable Payload persistence in audit file via PhClientBuilder#setAuditFileConfig method.");
         String msg = sb.toString();
         log.error(msg);
         throw new InvalidFilePathException(msg);
      }
   }

   static void validateRotationConfig(AuditFileConfig config) {
      // With rotation off, maxFileSize is never parsed, so any value is accepted.
      if (config.isEnableRotation()) {
         // throws if the max file size cannot be parsed
         FileSize.valueOf(config.getMaxFileSize());
      }
   }

   private static void createParentDirs(File file) {
      // Creation is attempted only when the parent directory is missing; a false result becomes an
      // InvalidFilePathException naming the absolute path.
      if (!file.getAbsoluteFile().getParentFile().exists()) {
         boolean parentDirsCreated = file.getAbsoluteFile().getParentFile().mkdirs();

         if (!parentDirsCreated) {
            throw new InvalidFilePathException("Failed to create parent directories for " + file.getAbsolutePath());
         }
      }
   }

   private static void createFile(File file) {
      try {
         // A false result, as when the file appeared between the exists check and this call, is
         // also turned into an InvalidFilePathException.
         boolean created = file.createNewFile();
         if (!created) {
            throw new InvalidFilePathException("Cannot create " + file.getAbsolutePath());
         }
      } catch (IOException e) {
         throw new InvalidFilePathException("Cannot create " + file.getAbsolutePath(), e);
      }
   }

   /**
    * Factory class that delegates {@link LoggerWriter} instantiation.
    */
   static class LoggerWriterFactory {
      public LoggerWriter createLoggerWriter(AuditFileConfig config) {
         return new LoggerWriter(config);
      }
   }
}
