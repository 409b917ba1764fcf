/*
 * Holds three flags, for e-mail, MAC and IP values, that only the constructor sets; equals is
 * inherited, so instances compare by identity.
 */
package com.vmware.ph.admin.data;

public class JObfuscationSettings extends BaseData {
   private boolean mac;
   private boolean ip;

   private boolean email;

   /**
    * Arguments run email, mac, ip, unlike the field order.
    */
   public JObfuscationSettings(boolean email, boolean mac, boolean ip) {
      this.email = email;
      this.mac = mac;
      this.ip = ip;
   }

   private JObfuscationSettings() {
   }

   public boolean isMac() {
      return mac;
   }

   public boolean isIp() {
      return ip;
   }

   public boolean isEmail() {
      return email;
   }

}
