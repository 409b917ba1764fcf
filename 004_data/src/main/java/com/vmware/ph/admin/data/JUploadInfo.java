package com.vmware.ph.admin.data;

public class JUploadInfo extends BaseData {
   public static final String EMPTY_FAILURE_REASON_ID = "";

   public static enum JUploadStatus {
      ERROR, // Last upload error
      RUNNING, // Upload is running
      OK, // Last upload successful
      UNKNOWN // Unknown status
   }

   private long uploadStartTime = -1;
   private long bundleConstructionEndTime = -1;
   private long uploadFinishTime = -1;
   private boolean obfuscated = false;

   /**
    * A new record reports RUNNING until setStatus is called.
    */
   private String status = JUploadStatus.RUNNING.name();
   private String failureReasonId = EMPTY_FAILURE_REASON_ID;

   public long getBundleConstructionEndTime() {
      return bundleConstructionEndTime;
   }

   public void setBundleConstructionEndTime(long bundleConstructionTime) {
      bundleConstructionEndTime = bundleConstructionTime;
   }

   public long getUploadFinishTime() {
      return uploadFinishTime;
   }

   public void setUploadFinishTime(long uploadFinishTime) {
      this.uploadFinishTime = uploadFinishTime;
   }

   public boolean isObfuscated() {
      return obfuscated;
   }

   public void setObfuscated(boolean obfuscated) {
      this.obfuscated = obfuscated;
   }

   /**
    * valueOf throws for null or for a name with no matching constant, such as "PAUSED"; the catch
    * then leaves result at UNKNOWN.
    */
   public JUploadStatus getStatus() {
      JUploadStatus result = JUploadStatus.UNKNOWN;
      try {
         result = JUploadStatus.valueOf(status);
      } catch (Exception e) {
         // Swallow any exception and use UNKNOWN as default
      }

      return result;
   }

   public void setStatus(JUploadStatus status) {
      // null is stored as UNKNOWN's name, so getStatus then reports UNKNOWN.
      if (status == null) {
         this.status = JUploadStatus.UNKNOWN.name();
      } else {
         this.status = status.name();
      }
   }

   public String getFailureReasonId() {
      return failureReasonId;
   }

   public void setFailureReasonId(String failureReasonId) {
      // null becomes EMPTY_FAILURE_REASON_ID, so this setter never stores null.
      if (failureReasonId == null) {
         this.failureReasonId = EMPTY_FAILURE_REASON_ID;
      } else {
         this.failureReasonId = failureReasonId;
      }
   }

   public long getUploadStartTime() {
      return this.uploadStartTime;
   }

   /**
    * @param uploadStartTime the uploadStartTime to set
    */
   public void setUploadStartTime(long uploadStartTime) {
      this.uploadStartTime = uploadStartTime;
   }
}
