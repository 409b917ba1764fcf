/*
 * Finds vSphere service endpoints through a lookup service and turns each matching record into a
 * ConnectionConfig carrying the endpoint URL, trust anchor, thumbprint and product version. Every
 * search is limited to the lookup service's own site and to one endpoint protocol. The SSO lookups
 * take the first record that has an endpoint and fail when there is none, while the VC search
 * returns every match. Both paths build their result through createConnConfig. Lookup faults are
 * logged and rethrown as ServiceRegistryException.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.admin.data.JEntityType;
import com.vmware.ph.common.vsphere.ConnectionConfig;
import com.vmware.ph.common.vsphere.ServiceRegistry;
import com.vmware.ph.common.vsphere.ServiceRegistryException;
import com.vmware.ph.common.vsphere.SsoEndpointType;
import com.vmware.ph.dataset.ProductVersion;
import com.vmware.ph.utils.CertificateUtil;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.InvalidCredentialsException;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupServiceRegistry implements ServiceRegistry, LoginCapable {
   private static final Logger log = LoggerFactory.getLogger(LookupServiceRegistry.class);
   private static final String UNEXPECTED_SERVER_ERROR = "An unexpected server error has occurred";
   /**
    * Shared by all searches; the site is read from it again with getViSite() on each search rather
    * than stored here.
    */
   protected final LookupService lookupService;

   public LookupServiceRegistry(LookupService lus) {
      this.lookupService = lus;
   }

   public void login(ClientConfiguration.AuthenticationData authnData) throws InvalidCredentialsException {
   }

   /**
    * The token service is searched over WS-Trust and the admin service over VMOMI. If either is
    * missing, the exception from findSingleServiceEndpoint propagates, so a returned map always
    * holds both entries.
    */
   public Map<SsoEndpointType, ConnectionConfig> findSsoEndpoints() {
      Map<SsoEndpointType, ConnectionConfig> ssoEndpoints = new HashMap();
      ssoEndpoints.put(SsoEndpointType.TokenService, this.findSingleServiceEndpoint(Constants.SSO10_TOKEN_SERVICE_TYPE, ServiceEndpoint.EndpointProtocol.wsTrust));
      ssoEndpoints.put(SsoEndpointType.AdminService, this.findSingleServiceEndpoint(Constants.SSO10_ADMIN_SERVICE_TYPE, ServiceEndpoint.EndpointProtocol.vmomi));
      return ssoEndpoints;
   }

   public List<ConnectionConfig> findEntitiesOfType(JEntityType type) {
      List found = new ArrayList();
      // ESX requests return an empty list without contacting the lookup service, VC requests run a
      // search, and any other type throws IllegalStateException.
      switch(type) {
      case ESX:
         break;
      case VC:
         try {
            SearchCriteria searchCtrl = new SearchCriteria();
            searchCtrl.serviceType = Constants.VSPHERE51_VC_TYPE;
            searchCtrl.endpointProtocol = ServiceEndpoint.EndpointProtocol.vmomi.name();
            searchCtrl.viSite = this.lookupService.getViSite();
            Service[] foundRecords = this.lookupService.find(searchCtrl);
            // A null answer from find() counts as no matches, so the method returns an empty list
            // instead of failing in the loop.
            foundRecords = foundRecords == null ? new Service[0] : foundRecords;
            for(Service rec : foundRecords) {
               found.add(this.createConnConfig(rec));
            }

            return found;
         } catch (ServiceFault e) {
            String msg = String.format("Lookup Service find() fault while retrieving entities of type %s", type.name());
            log.error(msg, e);
            throw new ServiceRegistryException(msg, e);
         }
      default:
         throw new IllegalStateException(String.format("Requested search for entities of an unexpected type %s", type.name()));
      }

      return found;
   }

   /**
    * Reads only endpoints[0], so the record needs at least one endpoint. The thumbprint is
    * computed from the first trust anchor and is null when no certificate could be decoded.
    */
   private ConnectionConfig createConnConfig(Service record) {
      ServiceEndpoint endpoint = record.endpoints[0];
      List<X509Certificate> trustAnchor = decodeCertificate(endpoint);
      String thumbprint = !trustAnchor.isEmpty() ? CertificateUtil.calculateFingerprint(trustAnchor.get(0)) : null;
      return new ConnectionConfig(endpoint.url, trustAnchor, thumbprint, decodeVersion(record));
   }

   /**
    * A version string that ProductVersion rejects is logged and yields a null version, so one bad
    * record does not fail the whole lookup.
    */
   private static ProductVersion decodeVersion(Service record) {
      try {
         return new ProductVersion(record.version);
      } catch (IllegalArgumentException e) {
         log.warn(String.format("Invalid product version string `%s' found in LS record `%s'.", record.version, record.serviceId), e);
         return null;
      }
   }

   /**
    * Returns an empty list for a null endpoint or an undecodable trust anchor, and otherwise a
    * one-element list.
    */
   private static List<X509Certificate> decodeCertificate(ServiceEndpoint endpoint) {
      List empty = Collections.emptyList();

      try {
         return endpoint == null ? empty : Collections.singletonList(com.vmware.vim.sso.admin.util.CertificateUtil.decodeCertificate(endpoint.sslTrustAnchor));
      } catch (IllegalArgumentException e) {
         log.warn(String.format("Invalid certificate specified for trust anchor in endpoint: %s", endpoint.url.toString()), e);
         return empty;
      }
   }

   /**
    * Only the first matching service is used and any further matches are ignored. A null or empty
    * answer, or a first service without endpoints, raises ServiceRegistryException naming the
    * protocol and service type.
    */
   private ConnectionConfig findSingleServiceEndpoint(URI serviceType, ServiceEndpoint.EndpointProtocol protocol) {
      Service record;
      try {
         Service[] services = this.lookupService.find(new SearchCriteria(serviceType, this.lookupService.getViSite(), protocol.name()));
         if (services != null && services.length != 0 && services[0].endpoints != null && services[0].endpoints.length != 0) {
            record = services[0];
         } else {
            throw new ServiceRegistryException(String.format("Service registry doesn't contain the required `%s' endpoint for service `%s'", protocol.name(), serviceType.toString()));
         }
      } catch (InvalidArgument e) {
         log.info(UNEXPECTED_SERVER_ERROR, e);
         throw new ServiceRegistryException(UNEXPECTED_SERVER_ERROR, e);
      } catch (SecurityError e) {
         log.info(UNEXPECTED_SERVER_ERROR, e);
         throw new ServiceRegistryException(UNEXPECTED_SERVER_ERROR, e);
      } catch (ServiceFault e) {
         log.info(UNEXPECTED_SERVER_ERROR, e);
         throw new ServiceRegistryException(UNEXPECTED_SERVER_ERROR, e);
      }

      return this.createConnConfig(record);
   }
}
