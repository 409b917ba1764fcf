/*
 * Bundles a Vc manifest, a default Esx manifest and optional version-specific EsxWithVersion
 * manifests into one object. ManifestHelper reads this object from JSON and searches its Esx
 * manifests by version. Its fields are final, and equality, hashing and toString treat the array
 * by content.
 */
package com.vmware.ph.nonintrusivecollector.manifest;

import java.util.Arrays;

import javax.annotation.Nullable;

public class Envelope {
   /**
    * Varargs: passing only two arguments stores an empty array, not null; null is stored only when
    * passed explicitly.
    */
   public Envelope(Vc vcManifest, Esx defaultEsxManifest, @Nullable EsxWithVersion... esxManifestForVersion) {
      super();
      this.vcManifest = vcManifest;
      this.defaultEsxManifest = defaultEsxManifest;
      this.esxManifestForVersion = esxManifestForVersion;
   }

   public static final String COLLECTOR_ID = "com.vmware.ph.vc55u2.nonintrusive";

   public final Vc vcManifest;
   public final Esx defaultEsxManifest;
   @Nullable
   public final EsxWithVersion[] esxManifestForVersion;

   /**
    * Yields null manifests and an empty version array.
    */
   @SuppressWarnings("unused")
   private Envelope() {
      // for jackson
      this(null, null);
   }

   @Override
   public String toString() {
      return Envelope.class.getSimpleName() + " [vcManifest=" + this.vcManifest + ", defaultEsxManifest="
            + this.defaultEsxManifest + ", esxManifestForVersion=" + Arrays.toString(this.esxManifestForVersion) + "]";
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((this.defaultEsxManifest == null) ? 0 : this.defaultEsxManifest.hashCode());
      result = prime * result + Arrays.hashCode(this.esxManifestForVersion);
      result = prime * result + ((this.vcManifest == null) ? 0 : this.vcManifest.hashCode());
      return result;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (this.getClass() != obj.getClass()) {
         return false;
      }
      final Envelope other = (Envelope) obj;
      if (this.defaultEsxManifest == null) {
         if (other.defaultEsxManifest != null) {
            return false;
         }
      } else if (!this.defaultEsxManifest.equals(other.defaultEsxManifest)) {
         return false;
      }
      // Arrays.equals treats null and an empty array as different. An envelope from the private
      // constructor and one built with an explicit null are therefore unequal even when their
      // manifests are equal.
      if (!Arrays.equals(this.esxManifestForVersion, other.esxManifestForVersion)) {
         return false;
      }
      if (this.vcManifest == null) {
         if (other.vcManifest != null) {
            return false;
         }
      } else if (!this.vcManifest.equals(other.vcManifest)) {
         return false;
      }
      return true;
   }

}
