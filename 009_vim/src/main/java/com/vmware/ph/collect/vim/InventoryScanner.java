package com.vmware.ph.collect.vim;

import com.vmware.ph.common.MoRef;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.dataset.ProductVersion;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.NetCapabilities;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryScanner {
   public static final ProductVersion MIN_HOST_SUPPORTED_VERSION = new ProductVersion("5.0.0");

   // Logs under the "ph.collect" namespace rather than the class name.
   static final Logger log = LoggerFactory.getLogger("ph.collect." + InventoryScanner.class.getSimpleName());

   public static String extractHostSslThumbprint(HostSystem host)
         throws InterruptedException, ExecutionException {
      @SuppressWarnings("deprecation")
      Future<Summary> fSummary = new BlockingFuture();
      host.getSummary(fSummary);
      Summary hostSummary = fSummary.get();
      return hostSummary.getConfig().getSslThumbprint();
   }

   private static class HostNetworkHelper {

      private final VirtualNicManager vNicManager;
      private final NetCapabilities netCapabilities;
      private final NetworkInfo networkInfo;

      public HostNetworkHelper(HostSystem host, VcServerView vcView) {
         ConfigManager configManager = host.getConfigManager();
         ManagedObjectReference virtualNicMoRef = configManager.getVirtualNicManager();
         vNicManager = vcView.createStub(VirtualNicManager.class, virtualNicMoRef);

         ManagedObjectReference netSystemMoRef = configManager.getNetworkSystem();
         NetworkSystem netSystem = vcView.createStub(NetworkSystem.class, netSystemMoRef);
         this.netCapabilities = netSystem.getCapabilities();

         ConfigInfo info = host.getConfig();
         this.networkInfo = info.getNetwork();
      }


      /**
       * Retrieves and returns the {@link VirtualNic VirtualNic} objects
       * representing the host NICs participating in the "Management Network" of
       * the host. Useful for host data collection.
       *
       * @return the {@link VirtualNic VirtualNic} objects
       * representing the host NICs participating in the "Management Network" of
       * the host. If any. Will return {@code null} if the querying of the
       * virtual NIC manager failed, or succeeded but the returned configuration
       * did not contain candidate and/or selected NICs. Will return 0-length
       * array if the configuration returned for the management network
       * contained a 0-length array of selected NIC identifiers.
       */
      @Nullable
      public VirtualNic[] getManagementNetworkNics() {
         VirtualNic[] result = null;
         try {
            VirtualNicManager.NetConfig netConfig = this.vNicManager.queryNetConfig(VirtualNicManager.NicType.management.toString());

            VirtualNic[] candidateNics;
            String[] selectedNics;

            if (netConfig == null) {
               candidateNics = null;
               selectedNics = null;
            } else {
               candidateNics = netConfig.getCandidateVnic();
               selectedNics = netConfig.getSelectedVnic();
            }

            if ((candidateNics != null) && (selectedNics != null)) {
               // fill-in result with NICs participating in the "Management Network" of the host
               result = new VirtualNic[selectedNics.length];

               for (int i = 0; i < selectedNics.length; i++) {
                  // find the candidate NIC configuration for this selected NIC
                  for (VirtualNic nic : candidateNics) {
                     if (selectedNics[i].equals(nic.getKey())) {
                        result[i] = nic;
                        break;
                     }
                  }
                  assert (result[i] != null);
               }
            } else {
               // the network configuration for the host does not have a
               // "Management Network", set result to null to signal the absence
               // of a management network
               result = null;
            }
         } catch (HostConfigFault e) {
            String msg = "Failed querying network configuration of the host.";
            log.error(msg, e);
         }
         return result;
      }

      /**
       * Returns {@code true} if the specified host has any Service Console NICs
       * attached to it, {@code false} otherwise.
       *
       * @return {@code true} if the specified host has any Service Console NICs
       * attached to it, {@code false} otherwise.
       */
      public boolean usesServiceConsole() {
         return this.netCapabilities.isUsesServiceConsoleNic();
      }

      /**
       * Returns the virtual NICs representing the service console of the host,
       * if any.
       *
       * @return the virtual NICs representing the service console of the host,
       * if any.
       */
      public VirtualNic[] getServiceConsoleNics() {
         return this.networkInfo.getConsoleVnic();
      }
   }

   /**
    * Retrieves and returns all the hosts in the specified vCenter inventory.
    *
    * @param vcView the local VC view.
    * @return the MoRefs for the hosts in the specified vCenter inventory.
    * @throws InterruptedException
    * @throws ExecutionException
    */
   public static ManagedObjectReference[] retrieveAllHosts(VcServerView vcView)
         throws InterruptedException, ExecutionException {
      // get the view manager - will be used to look up the appropriate container
      ServiceInstanceContent sic = vcView.getConnectionContext().getSic();
      ManagedObjectReference vmMoRef = sic.getViewManager();
      ViewManager viewManager =
            vcView.createStub(ViewManager.class, vmMoRef);

      // create the addressing for the host systems: here pointing at the root folder of the inventory tree
      @SuppressWarnings("deprecation")
      Future<ManagedObjectReference> fContainerView = new BlockingFuture();

      // query the inventory tree for host systems
      VmodlType hostSystemType = new VmodlTypeImpl(HostSystem.class);
      TypeName hostSystemTypeName = new TypeNameImpl(hostSystemType);

      viewManager.createContainerView(
            sic.getRootFolder(),
            new TypeName[]{hostSystemTypeName},
            true,
            fContainerView);

      ManagedObjectReference containerViewMO = fContainerView.get();
      ContainerView containerView =
            vcView.createStub(ContainerView.class, containerViewMO);
      @SuppressWarnings("deprecation")
      final Future<ManagedObjectReference[]> fHostSystemsMORefs = new BlockingFuture();
      containerView.getView(fHostSystemsMORefs);
      return fHostSystemsMORefs.get();
   }

   /**
    * Returns the name of the host with the specified managed object id.
    *
    * @param vcView the VC view whose inventory contains the host.
    * @param moIdHost the managed object id of the host.
    * @return the name of the host.
    */
   public static String getHostName(VcServerView vcView, String moIdHost) {
      HostSystem host = vcView.createStub(HostSystem.class, new MoRef(HostSystem.class, moIdHost));
      return host.getName();
   }


   /**
    * Returns the {@link VirtualNic VirtualNic} objects representing the
    * management network interfaces of the specified host, if any. Depending on
    * the configuration of the host it can have no management interfaces such.
    *
    * @param host                       the host to identify the configured management interfaces.
    * @param localVcServerView the connection to the vCenter whose
    *                                   inventory tree "owns" the specified host.
    * @return the {@link VirtualNic VirtualNic} objects representing the
    * management network interfaces of the specified host. If any. Can be
    * {@code null} if the querying of the virtual NIC manager failed, or
    * succeeded but the returned configuration did not contain candidate
    * and/or selected NICs. Can be 0-length array if the configuration
    * returned for the management network contained a 0-length array of
    * selected NIC identifiers.
    */
   @Nullable
   public static VirtualNic[] getHostManagementInterfaces(HostSystem host, VcServerView localVcServerView) {
      VirtualNic[] result;

      HostNetworkHelper hostHelper = new HostNetworkHelper(host, localVcServerView);
      if (hostHelper.usesServiceConsole()) {
         // fill in the result according to whether the host uses a service
         // console interface for its management needs
         result = hostHelper.getServiceConsoleNics();
      } else {
         // get the virtual NICs configured as management ones
         result = hostHelper.getManagementNetworkNics();
      }

      return result;
   }


   /**
    * Returns a {@link ProductVersion} based on the version reported by a given host.
    *
    * @param host the host to retrieve the version from.
    * @return a {@link ProductVersion} based on the version reported by a given host.
    */
   public static ProductVersion getHostVersion(HostSystem host) {
      ConfigInfo config = host.getConfig();
      AboutInfo about = config.getProduct();
      return new ProductVersion(about.getVersion());
   }


   /**
    * Checks if a host is supported for collection.
    *
    * @param host the host to be checked for support
    * @return {@code true} if the specified host can be supported,
    * {@code false} otherwise.
    */
   public static boolean isHostSupported(HostSystem host) {
      ProductVersion version = getHostVersion(host);
      return MIN_HOST_SUPPORTED_VERSION.compareTo(version) <= 0;
   }
}
