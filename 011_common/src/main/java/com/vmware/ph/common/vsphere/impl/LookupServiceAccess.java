/*
 * Builds a VMODL client for the vSphere Lookup Service and hands out a stub for its LookupService
 * object. The constructor does all the work: it sets up an HTTP client (thumbprint check or trust
 * store), makes a ServiceInstance stub from a hand-built reference, fetches its service content
 * over the network and stubs the LookupService it names. The static block must register the lookup
 * types before any of this runs, and client failures are turned into ConnectionException.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.exceptions.system.ConnectionException;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VMODL client access to LookupService
 */
public final class LookupServiceAccess {
   
   /**
    * These three strings label the source, target and reason in every ConnectionException that
    * createLookupService throws.
    */
   private static final String CONN_SOURCE = "ph-core";
   private static final String CONN_TARGET = "Lookup Service";
   private static final String CONN_REASON = "query to vSphere service directory";

   /**
    * Fixed value used as the reference id of the Lookup Service root object.
    */
   private static final String LS_SERVICEINSTANCE_NAME = "ServiceInstance";

   private final Logger log = LoggerFactory.getLogger(this.getClass());
   private final LookupService lookupService;
   
   /**
    * Static initialization of 'lookup' types.
    */
   static {
      // Runs once when the class loads, so the lookup types are known before any constructor
      // builds a client or resolves the ServiceInstance type in createServiceInstanceMoRef.
      VmodlContext.initContext(new String[] { "com.vmware.vim.binding.lookup" });
   }

   /**
    * Creates the LookupService VMODL service
    * 
    * @param lsAddress
    * @param trustStore
    * @param verifier
    * @throws ConnectionException
    */
   public LookupServiceAccess(final URI lsAddress, final KeyStore trustStore, final ThumbprintVerifier verifier)
         throws ConnectionException {
      log.debug("Creating VMODL client for LookupService");
      // Setup vmomi http client to access to lookup service.
      Client lsClient = createClient(lsAddress, version1.class, trustStore, verifier);
      // The remote call happens here, so an unreachable or failing service makes construction
      // itself throw ConnectionException.
      this.lookupService = createLookupService(lsClient);
   }

   /** @return LookupService instance */
   public LookupService getLookupService() {
      return this.lookupService;
   }

   private final Client createClient(URI serverAddress, Class<?> versionClazz, KeyStore keystore,
         ThumbprintVerifier verifier) {

      HttpConfiguration config = HttpConfiguration.Factory.newInstance();
      // The keystore argument matters only when no verifier is given; with a verifier, the trust
      // store is never set.
      if (verifier != null) {
         config.setThumbprintVerifier(verifier);
      } else {
         config.setTrustStore(keystore);
         config.setThumbprintVerifier(new NullThumbprintVerifier());
      }

      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(config);
      return Client.Factory.createClient(serverAddress, versionClazz, clientConfig);
   }

   private final LookupService createLookupService(Client lsClient) throws ConnectionException {
      try {
         // The ServiceInstance reference is built locally, and retrieveServiceContent is the first
         // network round trip.
         final ServiceInstance si = lsClient.createStub(ServiceInstance.class, createServiceInstanceMoRef());
         final ServiceContent serviceContent = si.retrieveServiceContent();
         return lsClient.createStub(LookupService.class, serviceContent.getLookupService());
      } catch (UnexpectedStatusCodeException e) {
         // Each catch logs only the message at error level and the full stack trace at debug, then
         // wraps the exception with the same source, target and reason.
         log.error(e.getMessage());
         log.debug("", e);
         throw new ConnectionException(e, CONN_SOURCE, CONN_TARGET, CONN_REASON);
      } catch (SslException e) {
         log.error(e.getMessage());
         log.debug("", e);
         throw new ConnectionException(e, CONN_SOURCE, CONN_TARGET, CONN_REASON);
      } catch (ClientException e) {
         log.error("Lookup Service unreachable: {}", e.getMessage());
         log.debug("", e);
         throw new ConnectionException(e, CONN_SOURCE, CONN_TARGET, CONN_REASON);
      }
   }
   
   /**
    * Constructs a valid moref for serviceinstance object.
    * @return moRef for serviceinstance
    */
   private static ManagedObjectReference createServiceInstanceMoRef() {
      //need to create a ManagedObjectReference to serviceinstance
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class);
      final ManagedObjectReference result = new ManagedObjectReference();
      // The WSDL type name comes from the type map, which depends on the context set up in the
      // static block.
      result.setType(type.getWsdlName());
      result.setValue(LS_SERVICEINSTANCE_NAME);
      return result;
   }
   
}
