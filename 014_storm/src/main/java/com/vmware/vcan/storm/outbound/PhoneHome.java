/*
 * Each send makes one upload. It builds a Collector from ph.collector-id and the instance id,
 * opens a client for ph.server-url, sends the payload, waits for the result, and wraps any failure
 * in PhoneHomeException.
 */
package com.vmware.vcan.storm.outbound;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.vcan.storm.vcd.client.config.VcdClientProperties;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends reports to the PH server (ph.server-url) for the collector ph.collector-id through the PH client.
 */
@Component
public class PhoneHome {

    @Value("${ph.server-url}")
    private String serverUrl;

    @Value("${ph.collector-id}")
    private String collectorId;

    /**
     * The empty default lets the property be omitted; a blank value makes getInstanceId derive the
     * id instead.
     */
    @Value("${ph.instance-id:}")
    private String instanceId;

    private final VcdClientProperties vcdClientProperties;

    public PhoneHome(VcdClientProperties vcdClientProperties) {
        this.vcdClientProperties = vcdClientProperties;
    }

    /**
     * @return ph.instance-id, or else an id derived from the vCloud Director endpoint, the same on every run
     */
    public String getInstanceId() {
        if (StringUtils.isNotBlank(instanceId)) {
            return instanceId;
        }
        // This is a name-based UUID of the endpoint's UTF-8 bytes. The same endpoint text always
        // gives the same id, and any change to the text, even a trailing slash, gives a different
        // one.
        return UUID.nameUUIDFromBytes(vcdClientProperties.getEndpoint().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void send(Payload payload) throws PhoneHomeException {
        Collector collector = new Collector(collectorId, getInstanceId());
        try (PhClient client = PhClientBuilder.createForCustomServer(serverUrl, collector).build()) {
            // get() blocks until the send completes, so a failed upload throws here and is wrapped
            // below. The upload id is a random UUID without dashes, 32 hex characters.
            client.sendPayload(payload, new PayloadEnvelope(collector), UUID.randomUUID().toString().replace("-", "")).get();
        } catch (Exception e) {
            throw new PhoneHomeException("Sending the report to " + serverUrl + " failed", e);
        }
    }
}
