/*
 * fetchCellData logs in with Basic credentials and reuses the returned session token for the
 * cell-records query. It then parses the XML into CellData and keeps the list, which
 * collectAndAddResults later copies into a Deployment. Both methods share the cells field, so the
 * fetch must run first; until then the list is empty and nothing is added. Any failing step throws
 * out of fetchCellData.
 */
package com.vmware.vcan.storm.vcd;

import com.vmware.vcan.storm.CellData;
import com.vmware.vcan.storm.model.Deployment;
import com.vmware.vcan.storm.vcd.client.config.VcdClientProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the cells of the deployment from the vCloud Director REST API: a session login, then the cell query.
 */
@Component
public class VcdInformationManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final VcdClientProperties properties;
    /**
     * The field starts empty and is replaced only when a fetch gets all the way through, so a
     * failed fetch leaves the previous list in place.
     */
    private List<CellData> cells = Collections.emptyList();

    public VcdInformationManager(VcdClientProperties properties) {
        this.properties = properties;
    }

    public List<CellData> fetchCellData() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String accept = "application/*+xml;version=" + properties.getApiVersion();
        // The form is user@organization:password, which is Base64-encoded below for the Basic
        // Authorization header.
        String credentials = properties.getUsername() + "@" + properties.getOrganization() + ":" + properties.getPassword();
        HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(properties.getEndpoint() + "/api/sessions"))
                .header("Accept", accept)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // The session token arrives in the x-vcloud-authorization response header and goes back
        // under the same header on the query.
        String token = login.headers().firstValue("x-vcloud-authorization").orElse(null);
        // A 200 without the token header also counts as a failed login.
        if (login.statusCode() != 200 || token == null) {
            throw new IOException("Login to " + properties.getEndpoint() + " as " + properties.getUsername()
                    + " failed with status " + login.statusCode());
        }
        HttpResponse<byte[]> query = client.send(HttpRequest.newBuilder(
                URI.create(properties.getEndpoint() + "/api/query?type=cell&format=records"))
                .header("Accept", accept).header("x-vcloud-authorization", token).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (query.statusCode() != 200) {
            throw new IOException("The cell query failed with status " + query.statusCode());
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this parser feature, any DOCTYPE declaration in the response fails the parse
        // instead of being processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList records = factory.newDocumentBuilder().parse(new ByteArrayInputStream(query.body()))
                .getElementsByTagName("CellRecord");
        List<CellData> result = new ArrayList<>();
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            // getAttribute returns an empty string for an absent attribute, so missing fields
            // become "" rather than null, and a missing or non-true isActive parses to false.
            result.add(new CellData(record.getAttribute("name"), record.getAttribute("primaryIp"),
                    record.getAttribute("version"), Boolean.parseBoolean(record.getAttribute("isActive"))));
        }
        logger.info("Found {} cells", result.size());
        cells = result;
        return result;
    }

    /**
     * Adds the cells of the last fetch to the deployment.
     */
    public void collectAndAddResults(Deployment deployment) {
        for (CellData cell : cells) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("primary_ip", cell.getPrimaryIp());
            attributes.put("version", cell.getVcdVersion());
            attributes.put("active", cell.isActive());
            deployment.addCell(cell.getName(), attributes);
        }
    }
}
