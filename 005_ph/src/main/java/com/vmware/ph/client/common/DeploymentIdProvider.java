package com.vmware.ph.client.common;

/**
 * Object responsible for providing deployment id.
 */
public interface DeploymentIdProvider {
   /**
    * Loads the deployment Id.
    * 
    * @return the deployment Id
    */
   String loadDeploymentId();
}
