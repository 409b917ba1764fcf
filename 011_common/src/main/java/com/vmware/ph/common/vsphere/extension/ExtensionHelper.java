/*
 * Registers, updates or removes the vCenter extension described by an SAExtensionData. Each public
 * operation makes an ExtensionManager stub from the VcServerView and looks the extension up by its
 * key first. Registration then chooses register or update based on that lookup, and unregistration
 * returns early when nothing is found. The Extension sent to the server is a clone of the data
 * with its resource list filled from the ResourceLoader's locale files.
 */
package com.vmware.ph.common.vsphere.extension;

import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.fault.NotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs extension operations
 */
public class ExtensionHelper {

   private static final Logger log = LoggerFactory.getLogger(ExtensionHelper.class);
   private final SAExtensionData extensionData;
   private final ResourceLoader localeResourceLoader;
   /**
    * Used when the server answers NotFound for an extension that findExtension had just returned,
    * meaning another party removed it in between.
    */
   private final String BROKEN_CONTRACT_MSG = "Execution of many instances using the same " +
                                              "extensionData.key against single VC is not supported";

   public ExtensionHelper(SAExtensionData extensionData) {
      // "/locale" starts with a slash, so it is resolved from the classpath root; the
      // ResourceLoader constructor throws Bug if that folder is absent.
      this(extensionData, "/locale");
   }

   public ExtensionHelper(SAExtensionData extensionData, String localeFolder) {
      this(extensionData, new ResourceLoader(localeFolder, extensionData.getKey()));
   }

   /**
    * Accepts a null loader, in which case getResources yields an empty resource list.
    */
   ExtensionHelper(SAExtensionData extensionData, ResourceLoader localeResourceLoader) {
      this.extensionData = extensionData;
      this.localeResourceLoader = localeResourceLoader;
   }

   /** Register SA extension or update an existing extension if any for current VC instance */
   public void registerUpdateExtension(VcServerView vcView) {

      final String extKey = this.extensionData.getKey();
      final ExtensionManager extMgr = createExtensionManagerStub(vcView);
      // A null result means no extension with this key is registered, which selects register
      // rather than update.
      Extension extOld =  extMgr.findExtension(extKey);
      // Built before the branch so both paths send the same content.
      Extension extNew = this.createExtension();
      if (extOld == null) {
         this.registerExtension(extMgr, extNew);
      } else {
         this.updateExtension(extMgr, extNew);
      }
   }

   /** Unregister SA extension for current vc instance */
   public void unregisterExtension(VcServerView vcView) {

      final String extKey = this.extensionData.getKey();
      final ExtensionManager extManager = createExtensionManagerStub(vcView);
      final Extension ext = extManager.findExtension(extKey);
      // An extension that is already absent is only logged, so repeated unregister calls do not
      // fail.
      if (ext == null) {
         log.info("Unregistering extension with key {} skipped since it is already removed", extKey);
         return;
      }
      log.info("Unregistering extension with key {} ...", extKey);
      try {
         extManager.unregisterExtension(extKey);
         log.info("Unregistration done.");
      } catch (final NotFound e) {
         log.warn("Unregistration skipped since it was removed by someone else.", e);
         // broken contract: it means that there is some bug
         throw new IllegalStateException(BROKEN_CONTRACT_MSG, e);
      }
   }

   private ExtensionManager createExtensionManagerStub(VcServerView vcView) {
      // Binds the stub to the managed object whose id is "ExtensionManager".
      return vcView.createStub(ExtensionManager.class,
            "ExtensionManager");
   }

   private void registerExtension(ExtensionManager extMgr, Extension ext) {
      log.info("Registering extension with key {}...", extensionData.getKey());
      extMgr.registerExtension(ext);
      log.info("Registration done.");
   }

   private void updateExtension(ExtensionManager extMgr, Extension ext) {
      log.info("Updating extension with key " + extensionData.getKey() + " and new server url ");
      try {
         extMgr.updateExtension(ext);
      } catch (final NotFound e) {
         // broken contract: it means that there is some bug
         throw new IllegalStateException(BROKEN_CONTRACT_MSG, e);
      }
      log.info("Update done.");
   }

   private Extension createExtension() {

      final List<Extension.ResourceInfo> allResources = getResources();
      // Cloning gives a new Extension with a heartbeat time of now, and the resource list is set
      // on that copy, not on the one held by extensionData.
      final Extension ext = this.extensionData.clone().getExtension();
      // An empty list becomes an empty array, not null.
      ext.setResourceList(allResources.toArray(new Extension.ResourceInfo[0]));
      return ext;
   }

   private List<Extension.ResourceInfo> getResources() {
      final List<Extension.ResourceInfo> allResources = new ArrayList<>();
      if (localeResourceLoader != null) {
         Extension.ResourceInfo[] localeResources = localeResourceLoader.loadResources();
         if (localeResources != null) {
            allResources.addAll(Arrays.asList(localeResources));
         }
      }
      return allResources;
   }
}
