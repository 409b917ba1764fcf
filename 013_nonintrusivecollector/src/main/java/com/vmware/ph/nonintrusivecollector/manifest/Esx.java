/*
 * Holds a list of manifests, include and exclude file patterns, and a flag for the esx cfg info
 * XML. ManifestHelper turns the two pattern arrays into a FileListFilter. Either constructor
 * leaves every array non-null, and equals, hashCode and toString treat the arrays by content.
 */
package com.vmware.ph.nonintrusivecollector.manifest;

import java.util.Arrays;

public class Esx {
   /**
    * A null array becomes the shared EMPTY, so readers can iterate without null checks; a non-null
    * array is kept by reference, not copied.
    */
   public Esx(boolean includeEsxCfgInfoXml, String[] manifests, String[] fileFilterForIncluded,
         String[] fileFilterForExcluded) {
      super();
      this.includeEsxCfgInfoXml = includeEsxCfgInfoXml;
      this.manifests = (null != manifests) ? manifests : EMPTY;
      this.fileFilterForIncluded = (null != fileFilterForIncluded) ? fileFilterForIncluded : EMPTY;
      this.fileFilterForExcluded = (null != fileFilterForExcluded) ? fileFilterForExcluded : EMPTY;
   }

   /**
    * Zero-length, so sharing one instance among all Esx objects can't leak changes between them.
    */
   private static final String[] EMPTY = new String[0];
   
   public final String[] manifests;
   public final String[] fileFilterForIncluded;
   public final String[] fileFilterForExcluded;
   
   public final boolean includeEsxCfgInfoXml;
   
   @SuppressWarnings("unused")
   private Esx() {
      //for json
      this(false, EMPTY, EMPTY, EMPTY);
   }

   /**
    * Consistent with equals: it folds in the same three arrays by content plus the flag, each step
    * as result = 31 * result + part.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(this.fileFilterForExcluded);
      result = prime * result + Arrays.hashCode(this.fileFilterForIncluded);
      result = prime * result + (this.includeEsxCfgInfoXml ? 1231 : 1237);
      result = prime * result + Arrays.hashCode(this.manifests);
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
      final Esx other = (Esx) obj;
      // Order matters here: include patterns {"a","b"} and {"b","a"} are unequal.
      if (!Arrays.equals(this.fileFilterForExcluded, other.fileFilterForExcluded)) {
         return false;
      }
      if (!Arrays.equals(this.fileFilterForIncluded, other.fileFilterForIncluded)) {
         return false;
      }
      if (this.includeEsxCfgInfoXml != other.includeEsxCfgInfoXml) {
         return false;
      }
      if (!Arrays.equals(this.manifests, other.manifests)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return Esx.class.getSimpleName() + " [manifests=" + Arrays.toString(this.manifests) + ", fileFilterForIncluded="
            + Arrays.toString(this.fileFilterForIncluded) + ", fileFilterForExcluded="
            + Arrays.toString(this.fileFilterForExcluded) + ", includeEsxCfgInfoXml=" + this.includeEsxCfgInfoXml + "]";
   }

}
