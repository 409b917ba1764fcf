package com.vmware.ph.nonintrusivecollector.manifest;

/**
 * The ESX manifest for hosts of one version.
 */
public class EsxWithVersion extends Esx {

   /** The host version that this manifest is for, such as 6.7.0. */
   public String esxVersion;

   public EsxWithVersion(String esxVersion, boolean includeEsxCfgInfoXml, String[] manifests,
         String[] fileFilterForIncluded, String[] fileFilterForExcluded) {
      super(includeEsxCfgInfoXml, manifests, fileFilterForIncluded, fileFilterForExcluded);
      this.esxVersion = esxVersion;
   }

   @SuppressWarnings("unused")
   private EsxWithVersion() {
      //for json
      this(null, false, null, null, null);
   }
}
