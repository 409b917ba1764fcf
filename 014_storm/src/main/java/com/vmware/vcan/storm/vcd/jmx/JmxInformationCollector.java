/*
 * Each value is stored under jmx_<name key>_<attribute> beside the cell's other fields, so it
 * reaches the report with them. Try-with-resources closes each connection whether or not the read
 * succeeds.
 */
package com.vmware.vcan.storm.vcd.jmx;

import com.vmware.vcan.storm.CellData;
import com.vmware.vcan.storm.model.Deployment;

import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the attributes of the MBeans that vcd.jmx.object-names matches from each cell's JMX connector; a cell that
 * can't be reached is logged and skipped.
 */
@Component
public class JmxInformationCollector {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${vcd.jmx.port}")
    private int port;

    @Value("${vcd.jmx.object-names}")
    private String objectNames;

    public void collectAndAddResults(Deployment deployment, List<CellData> cells) throws Exception {
        // A malformed pattern throws here, before any cell is tried, and that exception leaves the
        // method.
        ObjectName pattern = new ObjectName(objectNames);
        for (CellData cell : cells) {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + cell.getPrimaryIp() + ":" + port + "/jmxrmi");
            try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                for (ObjectName name : connection.queryNames(pattern, null)) {
                    for (MBeanAttributeInfo attribute : connection.getMBeanInfo(name).getAttributes()) {
                        // An MBean whose name key is Cell with attribute ActiveSessions is stored
                        // as jmx_Cell_ActiveSessions. An ObjectName without a name key gives keys
                        // starting jmx_null_.
                        deployment.addCellAttribute(cell.getName(), "jmx_" + name.getKeyProperty("name") + "_" + attribute.getName(),
                                connection.getAttribute(name, attribute.getName()));
                    }
                }
            } catch (Exception e) {
                // Values added before a failure part way through a cell stay in the deployment;
                // only the rest of that cell is skipped.
                logger.warn("Cell {} can't be read via JMX at {}, skipping it: {}", cell.getName(), url, e.toString());
            }
        }
    }
}
