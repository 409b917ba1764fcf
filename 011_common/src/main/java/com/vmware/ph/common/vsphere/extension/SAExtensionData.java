/*
 * Holds one Extension preset with a fixed key, version, company and description, plus the event
 * types given by the caller. ExtensionHelper uses the key to look up the registration, and a clone
 * as the template it sends to the server.
 */
package com.vmware.ph.common.vsphere.extension;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Extension;

import java.util.Calendar;

/**
 * Class encapsulating (mandatory) data for registering SA extension in VC.
 */
public class SAExtensionData implements Cloneable {

   /**
    * getExtension returns this object itself, so a caller's changes to it affect this instance.
    */
   private final Extension ext = new Extension();

   public SAExtensionData(Extension.EventTypeInfo[] eventInfo) {
      ext.setKey("com.vmware.ph");
      ext.setVersion("2.0");
      ext.setCompany("Example Vendor");
      ext.setDescription(new Description("VCSA", "VC Support Assistant extension"));
      // The heartbeat is the time of construction.
      ext.setLastHeartbeatTime(Calendar.getInstance());
      ext.setEventList(eventInfo);
   }

   @Override
   public SAExtensionData clone() {
      // Builds through the constructor instead of super.clone, so the copy gets a new Extension
      // with its fixed fields set again and a heartbeat of now; only the event list is carried
      // over.
      return new SAExtensionData(ext.getEventList());
   }

   public Extension getExtension() {
      return ext;
   }

   public String getKey() {
      return ext.getKey();
   }

   public String getVersion() {
      return ext.getVersion();
   }

   public String getCompany() {
      return ext.getCompany();
   }

   public Description getDescription() {
      return ext.getDescription();
   }

   public Extension.EventTypeInfo[] getEventInfo() {
      return ext.getEventList();
   }

   public void setEventInfo(Extension.EventTypeInfo[] eventInfo) {
      // The new list is the one that later clones carry over.
      ext.setEventList(eventInfo);
   }
}
