/*
 * Walks the deployment's cells first, adding each cell resource and collecting a has_cell relation
 * for it. It then adds the deployment resource, which carries those relations and its attributes
 * plus software_version; every attribute map becomes key-value pairs in map order.
 */
package com.vmware.vcan.storm.outbound.vcd;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.vcan.storm.model.Deployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a deployment into a CDF payload: one vcd_deployment resource related to one vcd_cell resource per cell.
 */
public class VcdReportGenerator {

    public Payload generatePhoneHomeReport(Deployment deployment) {
        Payload20.Builder payload = new Payload20.Builder();
        List<RelatedResource> cells = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> cell : deployment.getCells().entrySet()) {
            // Cell ids join the instance id and the cell name with an underscore, so vcd-1 and
            // cell-1 give vcd-1_cell-1.
            String cellId = deployment.getInstanceId() + "_" + cell.getKey();
            cells.add(new RelatedResource("has_cell", cellId));
            // Copying the map keeps the deployment's own map unchanged when name is added. A
            // collected attribute called name is overwritten by the cell's key.
            Map<String, Object> attributes = new LinkedHashMap<>(cell.getValue());
            attributes.put("name", cell.getKey());
            payload.add(new Resource("vcd_cell", cellId, keyValues(attributes), null));
        }
        Map<String, Object> attributes = new LinkedHashMap<>(deployment.getAttributes());
        // This is null when no version was set, and the key is still added with that null value.
        attributes.put("software_version", deployment.getSoftwareVersion());
        payload.add(new Resource("vcd_deployment", deployment.getInstanceId(), keyValues(attributes),
                cells.toArray(new RelatedResource[0])));
        return payload.build();
    }

    /**
     * LinkedHashMap inputs keep insertion order, so the pairs come out in the order the attributes
     * were added.
     */
    private static Resource.KeyValue[] keyValues(Map<String, Object> attributes) {
        List<Resource.KeyValue> result = new ArrayList<>();
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            result.add(new Resource.KeyValue(attribute.getKey(), new AnyPrimitive(attribute.getValue())));
        }
        return result.toArray(new Resource.KeyValue[0]);
    }
}
