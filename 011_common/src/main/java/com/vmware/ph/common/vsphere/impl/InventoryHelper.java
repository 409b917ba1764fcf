package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.common.MoRef;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.utils.Exceptions;
import com.vmware.ph.utils.StringUtil;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Filter;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of helper methods related to retrieving info about the VC inventory (hosts, VMs, folders etc)
 */
public class InventoryHelper {

   protected final static Logger log = LoggerFactory.getLogger(InventoryHelper.class);

   
   /**
    * Finds all hosts known to the given VC (across all datacenters).
    * @param aVcServerView
    * @return
    */
   public static ManagedObjectReference[] retrieveAllHosts(VcServerView aVcServerView) {
      //list all directly connected ESX hosts ----
      //create a container view
      ManagedObjectReference[] result;
      TypeName hostSystemTypeName = new TypeNameImpl(new VmodlTypeImpl(HostSystem.class));
      ServiceInstanceContent sic = aVcServerView.getConnectionContext().getSic();
      ViewManager viewManager = aVcServerView.createStub(ViewManager.class, sic.getViewManager());
      //create the container view
      ManagedObjectReference containerViewMoRef = viewManager.createContainerView(sic.getRootFolder(), new TypeName[] { hostSystemTypeName }, true);
      //query the host list
      ContainerView containerView = aVcServerView.createStub(ContainerView.class, containerViewMoRef);
      ManagedObjectReference[] hostMoRefs = containerView.getView();
      //the view is not needed any more on the server
      containerView.destroyView();

      if (hostMoRefs == null) {
         result = new ManagedObjectReference[0];
      } else {
         result = hostMoRefs;
      }
      return result;
   }//retrieveAllHosts()

   /**
    * Searches the VC for an object with the given configuration instance UUID.
    * 
    * @param aVcServerView
    * @param aVmUuid the instance UUID of the VM
    * @return the MoRef of the VM, or null if not found
    */
   public static ManagedObjectReference lookupVmInVc(VcServerView aVcServerView, String aVmUuid) {
      ManagedObjectReference result = lookupVmInVcThroughPC(aVcServerView, aVmUuid);
      if (result == null) {
         log.debug("Couldn't look up VM with UUID:" + aVmUuid + " via PropertyCollector. Returning null.");
      }
      return result;
   }//lookupVm()

   /**
    * Searches the VC for a VM with the given config.instanceUuid using the PropertyCollector,
    * retrieving the results page by page until the VM is found.
    *
    * @param aVcServerView
    * @param aVmuuidToSearch the instance UUID of the VM
    * @return the MoRef of the VM, or null if not found or the lookup failed
    */
   private static ManagedObjectReference lookupVmInVcThroughPC(VcServerView aVcServerView, String aVmuuidToSearch) { //NOSONAR
      Exceptions.traceEnteringWithInput(log, "uuidToSearch=" + aVmuuidToSearch);
      ManagedObjectReference result = null; // will be returned

      //create the filterSpec for the PropertySpec
      FilterSpec filterSpec = createFilterSpecForVmInstanceUuid(aVcServerView);
      ManagedObjectReference pcMoRef = aVcServerView.getConnectionContext().getSic().getPropertyCollector();
      PropertyCollector pc = aVcServerView.createStub(PropertyCollector.class, pcMoRef);
      try {
         ManagedObjectReference filterMoRef = pc.createFilter(filterSpec, false);
         RetrieveOptions ro = new RetrieveOptions();
         String token = null;
         try {
            //loop, in case there are many results to be retrieved
            do {
               Future<RetrieveResult> fRetrieveResult = new BlockingFuture<>();
               if (token == null) {
                  pc.retrievePropertiesEx(new FilterSpec[]{filterSpec}, ro, fRetrieveResult);
               } else {
                  pc.continueRetrievePropertiesEx(token, fRetrieveResult);
               }
               //get the result content
               RetrieveResult retRes = fRetrieveResult.get(10, TimeUnit.MINUTES);
               if (retRes == null) {
                  break;
               }
               token = retRes.getToken();
               //search the result object list for the given vm; return if found
               result = findVmInResult(aVmuuidToSearch, retRes);
            } while (result == null && token != null);
            //the VM was found before the last page: the server can drop the rest
            if (token != null) {
               pc.cancelRetrievePropertiesEx(token);
            }
         } finally {
            Filter f = aVcServerView.createStub(Filter.class, filterMoRef);
            f.destroy();
         }
      } catch (InvalidProperty e) {
         log.error("Couldn't look up VM with UUID:" + aVmuuidToSearch + ". Failed creating PropertyCollector filter:" + filterSpec + "\n"
               + "You should check the filter definition and correct it. ", e);
      } catch (TimeoutException | ExecutionException | InterruptedException e) {
         log.error("Could not lookup VM with UUID: " + aVmuuidToSearch + ". The network call couldn't be executed, was interrupted unexpectedly or has timed out." + " Returning null (which means 'not found')."
               , e);
      } finally {
         Exceptions.traceExiting(log);
      }
      return result;
   }

   /**
    * Creates a filterspec that can be used to list the config.instanceUuid property of the VMs
    * found in the VM folders of all datacenters under the root folder.
    * @param aVcServerView
    * @return the FilterSpec (whose PropertySpec will contain only 'config.instanceUuid' property)
    */
   private static FilterSpec createFilterSpecForVmInstanceUuid(VcServerView aVcServerView) {
      //create the PropertySpec
      String vmInstanceUuidProperty = "config.instanceUuid";
      String[] propertiesToCollect = {vmInstanceUuidProperty};

      PropertySpec propSpec = new PropertySpec();
      String vmodlTypeName = MoRef.getVmodlTypeName(VirtualMachine.class);
      TypeName type = MoRef.stringToType(vmodlTypeName);
      propSpec.setType(type); // the objects to be monitoring are of this type: VM
      propSpec.setPathSet(propertiesToCollect); // of these properties (notice
      // this is a property so the actual values of the property is retrieved
      // and not the MoRef!)
      propSpec.setAll(false); //collect only the properties listed in the path set

      //"traverse the children of the vm folder"
      TraversalSpec vmFolderTrSpec = new TraversalSpec();
      vmFolderTrSpec.setName("TraverseVmFolderInEachDc");
      vmFolderTrSpec.setPath("childEntity");
      //apply on each folder
      vmFolderTrSpec.setType(MoRef.stringToType(MoRef.getVmodlTypeName(Folder.class)));
      vmFolderTrSpec.setSkip(false);
      //and into the sub-folders of each folder it reaches
      SelectionSpec vmFolderRecursion = new SelectionSpec();
      vmFolderRecursion.setName("TraverseVmFolderInEachDc");
      vmFolderTrSpec.setSelectSet(new SelectionSpec[]{vmFolderRecursion});

      //"traverse the vm folder of this dc"
      TraversalSpec dcTrSpec = new TraversalSpec();
      dcTrSpec.setName("TraverseTheDatacenterFolder");
      dcTrSpec.setPath("vmFolder"); //go to the vm folder of the datacenter
      dcTrSpec.setType(MoRef.stringToType(MoRef.getVmodlTypeName(Datacenter.class))); //apply on datacenters
      dcTrSpec.setSkip(false);
      dcTrSpec.setSelectSet(new SelectionSpec[]{vmFolderTrSpec});

      //"traverse the root folder"
      TraversalSpec trSpec = new TraversalSpec();
      trSpec.setName("TraverseRootFolder");
      trSpec.setPath("childEntity"); //recurse to all children
      trSpec.setType(MoRef.stringToType(MoRef.getVmodlTypeName(Folder.class)));
      trSpec.setSkip(false);
      //and into the folders under the root folder, which may hold datacenters too
      SelectionSpec rootFolderRecursion = new SelectionSpec();
      rootFolderRecursion.setName("TraverseRootFolder");
      trSpec.setSelectSet(new SelectionSpec[]{dcTrSpec, rootFolderRecursion});

      //create the ObjectSpec
      ObjectSpec objSpec = new ObjectSpec();
      objSpec.setSkip(false);
      objSpec.setSelectSet(new SelectionSpec[]{trSpec});
      objSpec.setObj(aVcServerView.getConnectionContext().getSic().getRootFolder()); // start listing at this folder (root-level)

      //create the filterSpec - finally
      FilterSpec result = new FilterSpec();
      result.setPropSet(new PropertySpec[]{propSpec}); //"list only setPathSet property: config.instanceUuid"
      result.setObjectSet(new ObjectSpec[]{objSpec}); //"start listing at the folder specified in the ObjectSpec above"

      return result;
   }//createFilterSpecForVmInstanceUuid()

   /** Searches for a VM whose config.instanceUuid property matches the given uuid in the given result.
    */
   private static ManagedObjectReference findVmInResult(String uuidToSearch, RetrieveResult result) {
      Exceptions.traceEnteringWithInput(log, "vmuuid=" + uuidToSearch + ", looking in " + result);
      try {
         for (ObjectContent oc : result.getObjects()) { // each OC contains MoRef to a VM followed by list of its properties
            String uuid = null;
            DynamicProperty[] dps = oc.getPropSet();
            if (dps != null) {
               for (DynamicProperty dp : dps) { // we have only 1 property in the list, but just in case.
                  uuid = (String) dp.getVal(); // should be string
                  if (StringUtil.equalStrings(uuidToSearch, uuid)) {
                     return oc.getObj();
                  }
               }
            }
         }
         return null;
      } finally {
         Exceptions.traceExiting(log);
      }
   }//findVmInResult()
}
