package com.vmware.ph.common.vsphere;

/** Version of VMware vSphere */
public enum VSphereVersion {
   v5x, v60
}
