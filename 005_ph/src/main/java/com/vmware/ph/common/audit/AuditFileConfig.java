/*
 * Carries the audit-file settings that AuditFilePayloadPersister validates and LoggerWriter turns
 * into a logback file appender. These are the target path, whether to rotate, the size that
 * triggers a roll, and how many rolled files to keep.
 */
package com.vmware.ph.common.audit;

import com.vmware.ph.utils.StringUtil;

public class AuditFileConfig {

   private String filePath;

   private final boolean enableRotation;

   private final String maxFileSize;

   private final int maxHistory;

   /**
    * {@link AuditFileConfig} constructor
    *
    * @param filePath
    *           absolute path to file where persister will write metrics payloads.<br/>
    *           Note that Java process that initialize PhClient has to have write access to the path.
    * @param enableRotation
    *           indicates whether file rotation should be used in {@link #filePath}
    * @param maxFileSize
    *           maximum size of file. Ignored if {@link #enableRotation} is false.<br />
    *           Check out {@link ch.qos.logback.core.util.FileSize#valueOf(String)} for example
    * @param maxHistory
    *           maximum number of backup files to keep.<br />
    *           Ignored if {@link #enableRotation} is false.
    */
   public AuditFileConfig(String filePath, boolean enableRotation, String maxFileSize, int maxHistory) {
      // Only the path is checked here; maxFileSize is parsed later by AuditFilePayloadPersister,
      // and only when rotation is on.
      StringUtil.throwOnBlankString(filePath, "Please provide not blank path to audit file.");

      this.filePath = filePath;
      this.enableRotation = enableRotation;
      this.maxFileSize = maxFileSize;
      this.maxHistory = maxHistory;
   }

   /**
    * @param maxFileSizeBytes
    *           maximum size of file in bytes. Ignored if {@link #enableRotation} is false.
    */
   public AuditFileConfig(String filePath, boolean enableRotation, int maxFileSizeBytes, int maxHistory) {
      this(filePath, enableRotation, String.valueOf(maxFileSizeBytes), maxHistory);
   }

   public String getFilePath() {
      return this.filePath;
   }

   public void setFilePath(String filePath) {
      // Unlike the constructor, this assigns without the blank check, and filePath is the one
      // field that is not final.
      this.filePath = filePath;
   }


   public boolean isEnableRotation() {
      return enableRotation;
   }

   public String getMaxFileSize() {
      return maxFileSize;
   }

   public int getMaxHistory() {
      // Becomes the maximum index of a fixed-window rolling policy that starts at 1, so a value of
      // 3 gives rolled files path.1 through path.3.
      return maxHistory;
   }

}
