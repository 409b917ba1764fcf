package com.vmware.ph.common.vsphere;

/**
 * SSO Endpoint type classification
 */
public enum SsoEndpointType {
   TokenService, AdminService
}
