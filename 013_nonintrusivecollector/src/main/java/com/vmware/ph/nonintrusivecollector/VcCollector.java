package com.vmware.ph.nonintrusivecollector;

import com.vmware.ph.common.JacksonSerializer;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.exceptions.system.PersistenceException;
import com.vmware.ph.nonintrusivecollector.manifest.Vc;
import com.vmware.ph.nonintrusivecollector.serialization.VmodlFieldSerialization;
import com.vmware.ph.utils.Exceptions;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.LicenseManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcCollector {
  // ------------------------------------------------------------------
  // section: constants
  // ------------------------------------------------------------------
  public static final Logger log = LoggerFactory.getLogger(App.class);

  // ------------------------------------------------------------------
  // section: private support classes
  // ------------------------------------------------------------------
  private static final class VmodlFieldList {
    /**
     * This holds the WSDL type name, or the Java class name when there is none, not the class
     * itself.
     */
    private final String fieldType;
    private final String[] arrFieldsAsSoapXml;
    private final String vimVmodlVersionUsedByVlsiXmlSerialization;

    /**
     *
     * @param vimVmodlVersionUsedByVlsiXmlSerialization - cannot be null.
     * @param fieldType
     * @param arrFieldsAsSoapXml - cannot be null.
     */
    public  VmodlFieldList(final String vimVmodlVersionUsedByVlsiXmlSerialization,
            final Class<? extends DataObject> fieldType,
            final String[] arrFieldsAsSoapXml) {
      this.vimVmodlVersionUsedByVlsiXmlSerialization = vimVmodlVersionUsedByVlsiXmlSerialization;
      this.arrFieldsAsSoapXml = arrFieldsAsSoapXml;

      //
      // Fish out the WSDL name for the field
      //
      String wsdlName = fieldType.getName();
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      if (null != typeMap) {
        final VmodlType vmodlType = typeMap.getVmodlType(fieldType);
        if (null != vmodlType) {
          final String n = vmodlType.getWsdlName();
          if (null != n) {
            wsdlName = n;
          }
        }
      }

      this.fieldType = wsdlName;
    }

    /**
     * @return the arrFieldsAsSoapXml.
     */
    public String[] getArrFieldsAsSoapXml() {
      return this.arrFieldsAsSoapXml;
    }

    /**
     * @return the field type name - cannot be null.
     */
    public String getFieldType() {
      return this.fieldType;
    }

    /**
     * @return the VMODL version used by the XML serialization.
     */
    public String getVimVmodlVersionUsedByVlsiXmlSerialization() {
      return this.vimVmodlVersionUsedByVlsiXmlSerialization;
    }

    /**
     *  Writes the list of VMODL fields as a serialized JSON object.
     *
     * @param listFieldsAsXml - cannot be null.
     * @param fieldClass
     * @param workingFolder - folder to write into.
     * @throws PersistenceException
     * @throws IllegalArgumentException
     */
    public static void writeFieldsAsJson(List<String> listFieldsAsXml,
                                         Class<? extends DataObject> fieldClass,
                                         File workingFolder) throws PersistenceException, IllegalArgumentException {
      final VmodlVersion ver = VcServerView.getTheVimVmodlVersionWeUse();
      final String versionId = ver.getVersionId();

      // Copied to an array to match the constructor.
      final String[] arr = listFieldsAsXml.toArray(new String[0]);

      final VmodlFieldList oValue =  new VmodlFieldList(versionId, fieldClass, arr);

      final JacksonSerializer js = new JacksonSerializer();
      // The output file name comes from the class's simple name, so two writes for the same type
      // replace each other.
      js.writeObject(fieldClass.getSimpleName(), workingFolder, oValue);
    }
  }

  // ------------------------------------------------------------------
  // section: Extension Manager
  // ------------------------------------------------------------------

  /**
   * Writes the VMODL Extensions of the VC to the indicated folder.
   *
   * @param workingFolder - folder to write into.
   * @param vcView - VC server view.
   * @throws PersistenceException
   * @throws IllegalArgumentException
   */
  public void writeExtensionDataTo(final File workingFolder, final VcServerView vcView)
          throws PersistenceException, IllegalArgumentException {
    Exceptions.traceEntering(VcCollector.log);
    final ExtensionManager em = vcView.createStub(ExtensionManager.class, "ExtensionManager");
    final Extension[] extensions = em.getExtensionList();
    // One serialized string is added per extension, in the order the server returns them.
    final List<String> l = new LinkedList<>();
    for (final Extension extension : extensions) {
      final String serialized = VmodlFieldSerialization.serializeVmodlObject(extension, VcCollector.log);
      l.add(serialized);
    }

    VmodlFieldList.writeFieldsAsJson(l, Extension.class, workingFolder);

    Exceptions.traceExiting(VcCollector.log);
  }

  // ------------------------------------------------------------------
  // section: licensing
  // ------------------------------------------------------------------

  /**
   * Writes the VMODL LicenseAssignment datatype assignments to the indicated folder.
   *
   * Any license keys and entity display names will be obfuscated.
   *
   * @param workingFolder - folder to write into.
   * @param vcView - VC server view.
   * @throws PersistenceException
   * @throws IllegalArgumentException
   */
  public void writeLicensingAssignmentDataTo(final File workingFolder, final VcServerView vcView)
          throws PersistenceException, IllegalArgumentException {
    Exceptions.traceEntering(VcCollector.log);

    final LicenseAssignmentManager lam = vcView.createStub(LicenseAssignmentManager.class, "LicenseAssignmentManager");

    // Get ALL assignments.
    final LicenseAssignmentManager.LicenseAssignment[] assignments =  lam.queryAssignedLicenses(null);
    final List<String> l = new LinkedList<>();
    for (final LicenseAssignmentManager.LicenseAssignment la : assignments) {
        // Display names and license keys are overwritten on the fetched objects before
        // serializing, so neither appears in the output.
        la.setEntityDisplayName("n/a");
        final LicenseManager.LicenseInfo assignedLicense = la.getAssignedLicense();
        if (null != assignedLicense) {
        final String licenseKey = assignedLicense.getLicenseKey();
          if (null != licenseKey) {
            final String obfuscated = "n/a";
            assignedLicense.setLicenseKey(obfuscated);
          }
        }

        final String serialized = VmodlFieldSerialization.serializeVmodlObject(la, VcCollector.log);
        l.add(serialized);
    }

    VmodlFieldList.writeFieldsAsJson(l, LicenseAssignmentManager.LicenseAssignment.class, workingFolder);
    Exceptions.traceExiting(VcCollector.log);
  }

  /**
   * Writes the list of assigned license keys (simple strings) to the indicated folder.
   *
   * @param workingFolder - folder to write into.
   * @param vcView - VC server view.
   * @throws PersistenceException
   * @throws IllegalArgumentException
   */
  public void writeLicenseKeysTo(final File workingFolder, final VcServerView vcView)
          throws PersistenceException, IllegalArgumentException {
    Exceptions.traceEntering(VcCollector.log);

    final LicenseAssignmentManager lam = vcView.createStub(LicenseAssignmentManager.class, "LicenseAssignmentManager");

    // Get ALL assignments.
    final LicenseAssignmentManager.LicenseAssignment[] assignments =  lam.queryAssignedLicenses(null);

    final List<String> l = new LinkedList<>();
    for (final LicenseAssignmentManager.LicenseAssignment la : assignments) {
        // Unlike the assignment data above, the keys here are written unmasked. Assignments
        // without a license are skipped, but a null key is still added.
        final LicenseManager.LicenseInfo al = la.assignedLicense;
        if (null != al) {
            final String lk = al.getLicenseKey();
            l.add(lk);
        }
    }

    final JacksonSerializer js = new JacksonSerializer();
    js.writeObject("LicenseKeyList", workingFolder, l);
    Exceptions.traceExiting(VcCollector.log);
  }

  // ------------------------------------------------------------------
  // section: VC info
  // ------------------------------------------------------------------

  /**
   * Writes the VC about info to the indicated folder.
   *
   * @param workingFolder - folder to write into.
   * @param vcView - VC server view.
   *
   * @throws PersistenceException
   * @throws IllegalArgumentException
   */
  public void writeVcAboutInfoTo(final File workingFolder, final VcServerView vcView)
          throws PersistenceException, IllegalArgumentException {
    Exceptions.traceEntering(VcCollector.log);

    final ServiceInstance si = vcView.createStub(ServiceInstance.class, "ServiceInstance");

    final ServiceInstanceContent sic = si.getContent();

    final AboutInfo about = sic.getAbout();
    // Clearing the dynamic fields leaves them out of the JSON.
    about.setDynamicType(null);
    about.setDynamicProperty(null);

    new JacksonSerializer().writeObject(AboutInfo.class.getSimpleName(), workingFolder, about);

    Exceptions.traceExiting(VcCollector.log);
  }

  /**
   * Collects the VC data requested by the manifest into the working folder.
   * Does nothing if there is no VC manifest.
   *
   * @param vcView
   * @param vcManifest
   * @param workingFolder
   */
  public void collect(final VcServerView vcView, final Vc vcManifest, final File workingFolder) {
    // When the manifest has no VC section, nothing is written and the VC zip will contain an empty
    // folder.
    if (null == vcManifest) {
      return;
    }

    // Each part is written only if the manifest enables it. An exception in one part stops the
    // remaining parts.
    if (vcManifest.isIncldeAboutInfo()) {
      this.writeVcAboutInfoTo(workingFolder, vcView);
    }

    if (vcManifest.isIncludeExtensionData()) {
      this.writeExtensionDataTo(workingFolder, vcView);
    }

    if (vcManifest.isIncludeLicenseAssignments()) {
      this.writeLicensingAssignmentDataTo(workingFolder, vcView);
    }

    if (vcManifest.isIncludeLicenseKeysOnly()) {
      this.writeLicenseKeysTo(workingFolder, vcView);
    }
  }

}
