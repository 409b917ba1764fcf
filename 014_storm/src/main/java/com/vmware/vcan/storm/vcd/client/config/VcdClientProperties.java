/*
 * Spring Boot binds vcd.client.endpoint, username, organization, password and api-version through
 * these setters. The endpoint is a base URL to which /api/sessions and /api/query are appended,
 * and its text also seeds the derived instance id. Username and organization are joined as
 * user@organization for the login.
 */
package com.vmware.vcan.storm.vcd.client.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * How to reach the vCloud Director REST API: the vcd.client.* properties.
 */
@Component
@ConfigurationProperties(prefix = "vcd.client")
public class VcdClientProperties {

    private String endpoint;
    private String username;
    private String organization;
    private String password;
    private String apiVersion;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
}
