/*
 * Identifies an inventory entity by a type and a string identifier, with VC and ESX subclasses
 * that build the identifier from their parts. equals, hashCode and toString use only type and
 * identifier, so a subclass instance equals a plain JEntity with the same pair.
 */
package com.vmware.ph.admin.data;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class encapsulates an inventory entity, which includes <br>
 * 1. entity type <br>
 * 2. entity identifier
 *
 *
 */
public class JEntity {

   public static class VC extends JEntity implements OriginVC {
      public VC(String vcInstanceUuid) {
         super(JEntityType.VC, vcInstanceUuid);
      }

      @Override
      public String getVcInstanceUuid() {
         // A VC entity's identifier is its instance UUID, so no separate field is kept.
         return getIdentifier();
      }
   }

   public static class ESX extends JEntity implements OriginVC, OriginESX {
      private final String vcInstanceUuid;
      private final String esxMoId;

      public ESX(String vcInstanceUuid, String esxMoId) {
         // The identifier joins both parts with a slash: vcInstanceUuid "vc1" and esxMoId
         // "host-12" give "vc1/host-12".
         super(JEntityType.ESX, vcInstanceUuid + "/" + esxMoId);
         this.vcInstanceUuid = vcInstanceUuid;
         this.esxMoId = esxMoId;
      }

      @Override
      public String getVcInstanceUuid() {
         return vcInstanceUuid;
      }

      @Override
      public String getEsxMoId() {
         return esxMoId;
      }
   }

   /**
    * Private, so code outside JEntity can't name these interfaces; callers reach the methods
    * through VC and ESX.
    */
   private interface OriginVC {
      String getVcInstanceUuid();
   }

   private interface OriginESX {
      String getEsxMoId();
   }

   protected JEntity() {
   }

   public JEntity(JEntityType type, String identifier) {
      super();
      this.type = type;
      this.identifier = identifier;
   }

   private JEntityType type;
   private String identifier;

   public JEntityType getType() {
      return type;
   }

   public String getIdentifier() {
      return identifier;
   }

   @Override
   public int hashCode() {
      return new HashCodeBuilder(29, 105).append(type).append(identifier).build();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }

      if (this == obj) {
         return true;
      }

      if (obj instanceof JEntity) {
         JEntity rhs = (JEntity)obj;
         // This object's type and identifier are dereferenced, so both must be non-null for equals
         // to return normally; the other object's may be null.
         return type.equals(rhs.type) && identifier.equals(rhs.identifier);
      }
      return false;
   }

   @Override
   public String toString() {
      return "Entity(type=" + type.name() + ", id=" + identifier + ")";
   }
}
