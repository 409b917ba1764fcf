package com.vmware.ph.admin.data;

import java.util.Map;

public class JIssue extends BaseData {
   /**
    * @return the isAcknowledged
    */
   public boolean isAcknowledged() {
      return isAcknowledged;
   }

   /**
    * @param acknowledged the isAcknowledged to set
    */
   public void setAcknowledged(boolean acknowledged) {
      isAcknowledged = acknowledged;
   }

   /**
    * @return the moId
    */
   public String getMoId() {
      return moId;
   }

   /**
    * @param moId the moId to set
    */
   public void setMoId(String moId) {
      this.moId = moId;
   }

   /**
    * @return the moType
    */
   public String getMoType() {
      return moType;
   }

   /**
    * @param moType the moType to set
    */
   public void setMoType(String moType) {
      this.moType = moType;
   }

   /**
    * @return the message
    */
   public Map<String, String> getMessage() {
      return message;
   }

   /**
    * @param message the message to set
    */
   public void setMessage(Map<String, String> message) {
      this.message = message;
   }

   /**
    * @return the vcUuid
    */
   public String getVcUuid() {
      return vcUuid;
   }

   /**
    * @param vcUuid the vcUuid to set
    */
   public void setVcUuid(String vcUuid) {
      this.vcUuid = vcUuid;
   }

   /**
    * @return the key
    */
   public String getKey() {
      return key;
   }

   /**
    * @param key the key to set
    */
   public void setKey(String key) {
      this.key = key;
   }

   /**
    * @return the triggeredTime
    */
   public long getTriggeredTime() {
      return triggeredTime;
   }

   /**
    * @param triggeredTime the triggeredTime to set
    */
   public void setTriggeredTime(long triggeredTime) {
      this.triggeredTime = triggeredTime;
   }

   private String key;
   private long triggeredTime;
   private boolean isAcknowledged;
   private String moId;
   private String moType;
   private Map<String, String> message;
   private String vcUuid;
}
