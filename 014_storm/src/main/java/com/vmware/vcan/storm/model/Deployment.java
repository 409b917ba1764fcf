package com.vmware.vcan.storm.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What was collected about a vCloud Director deployment: its cells with their attributes, and the deployment's own.
 */
public class Deployment {

    private final String instanceId;
    private String softwareVersion;
    private final Map<String, Map<String, Object>> cells = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Deployment(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void addCell(String name, Map<String, Object> cellAttributes) {
        cells.computeIfAbsent(name, n -> new LinkedHashMap<>()).putAll(cellAttributes);
    }

    public void addCellAttribute(String cell, String name, Object value) {
        cells.computeIfAbsent(cell, n -> new LinkedHashMap<>()).put(name, value);
    }

    public Map<String, Map<String, Object>> getCells() {
        return cells;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Adds the attributes derived from the cells: how many there are and how many are active.
     */
    public void addAttributes() {
        attributes.put("cell_count", cells.size());
        attributes.put("active_cell_count", cells.values().stream().filter(c -> Boolean.TRUE.equals(c.get("active"))).count());
    }

    public boolean hasData() {
        return !cells.isEmpty();
    }
}
