/*
 * Immutable values for one cell: name, primary IP, version and active flag. VcdInformationManager
 * builds one per query record, and the name and IP feed the deployment and the JMX connections.
 */
package com.vmware.vcan.storm;

/**
 * A cell of the vCloud Director deployment, as its REST API lists it.
 */
public class CellData {

    private final String name;
    private final String primaryIp;
    private final String vcdVersion;
    private final boolean active;

    public CellData(String name, String primaryIp, String vcdVersion, boolean active) {
        this.name = name;
        this.primaryIp = primaryIp;
        this.vcdVersion = vcdVersion;
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public String getVcdVersion() {
        return vcdVersion;
    }

    public boolean isActive() {
        return active;
    }
}
