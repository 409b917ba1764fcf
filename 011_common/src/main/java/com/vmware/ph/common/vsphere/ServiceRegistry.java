package com.vmware.ph.common.vsphere;

import com.vmware.ph.admin.data.JEntityType;

import java.util.List;
import java.util.Map;

/**
 * Central entry point to discover vCenter Servers and subsequently the service
 * endpoint of a vCenter Server.<br>
 * <br>
 * An instance of this class provides connection configuration details to
 * establish a connection to an entity of a vSphere inventory, for example a
 * vCenter Server or an appliance that bundles a vCenter Server.<br>
 * <br>
 * Call to methods are blocking and as such result should be delivered
 * synchronously. Creation and any interaction with the registry is isolated to
 * the implementation.
 */
public interface ServiceRegistry {

   /**
    * Retrieves the SSO service endpoints as configurations to establish
    * connections to this service.
    */
   Map<SsoEndpointType, ConnectionConfig> findSsoEndpoints()
         throws ServiceRegistryException;

   /**
    * Discovers entities of a certain type in a vSphere inventory and
    * provides a connection configuration to connect to these entities.
    */
   List<ConnectionConfig> findEntitiesOfType(JEntityType entityType)
         throws ServiceRegistryException;
}
