/*
 * Gives access to an SSO deployment: a Security Token Service client, an administration client and
 * a SAML authentication token that is renewed on demand. Construction builds the STS client first,
 * because token requests go through it. For credentials that are not anonymous it then acquires a
 * token and builds an authenticated admin client; for anonymous credentials it builds an anonymous
 * one. getAuthenticationToken renews the held token near expiry and falls back to it while it is
 * still valid. The nested factory keeps the addresses, trust store and credentials so the STS
 * client can be rebuilt later; each build fetches current STS certificates through a short-lived
 * anonymous admin connection.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.common.vsphere.ConnectionConfig;
import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.ph.common.vsphere.ServiceRegistry;
import com.vmware.ph.common.vsphere.ServiceRegistryException;
import com.vmware.ph.common.vsphere.SsoEndpointType;
import com.vmware.ph.common.vsphere.SsoService;
import com.vmware.ph.common.vsphere.SsoServiceException;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.utils.Exceptions;
import com.vmware.ph.utils.ToKeyStore;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.SystemException;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.AccountLockedException;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoRuntimeException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.net.MalformedURLException;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SsoServiceAccess implements SsoService {
   /**
    * 15552000 seconds is 180 days; this is the lifetime given to every TokenSpec built here, both
    * at construction and on renewal.
    */
   private static final long MAX_LIFETIME_SECONDS = 15552000L;
   /**
    * Given in seconds; getAuthenticationToken multiplies it by 1000 to compare it with a remaining
    * lifetime in milliseconds.
    */
   private static final long RENEW_THRESHOLD_SECONDS = 30L;
   private static final Logger log = LoggerFactory.getLogger(SsoServiceAccess.class);
   private final Credentials credentials;
   /**
    * Not final because acquireToken replaces it with a freshly built client after an
    * InvalidTokenException.
    */
   private SecurityTokenService tokenServiceClient;
   private final AdminClient adminClient;
   private final SsoServiceAccess.SsoClientFactory clientsFactory;
   /**
    * Stays null for anonymous credentials. Otherwise it is set at construction and replaced later
    * only by getAuthenticationToken.
    */
   private ClientConfiguration.AuthenticationData currentAuthnToken = null;

   /**
    * Looks up both SSO endpoints in the registry and trusts the union of their trust anchors,
    * token service first, for both connections. A registry exception for a missing endpoint
    * propagates to the caller.
    */
   public static SsoServiceAccess createDiscover(ServiceRegistry registry, Credentials credentials) {
      Map<SsoEndpointType, ConnectionConfig> ssoEndpoints = registry.findSsoEndpoints();
      ConnectionConfig stsConnCfg = ssoEndpoints.get(SsoEndpointType.TokenService);
      ConnectionConfig adminConnCfg = ssoEndpoints.get(SsoEndpointType.AdminService);
      List<X509Certificate> trustAnchorList = new ArrayList();
      trustAnchorList.addAll(stsConnCfg.getTrustAnchors());
      trustAnchorList.addAll(adminConnCfg.getTrustAnchors());
      X509Certificate[] trustAnchors = trustAnchorList.toArray(new X509Certificate[trustAnchorList.size()]);
      return createDirect(stsConnCfg.getAddress(), adminConnCfg.getAddress(), trustAnchors, credentials);
   }

   public static SsoServiceAccess createDirect(URI stsAddress, URI adminAddress, X509Certificate[] trustStore, Credentials credentials) {
      return new SsoServiceAccess(stsAddress, adminAddress, trustStore, credentials);
   }

   /**
    * Contacts the SSO server during construction: building the STS client fetches STS
    * certificates, and credentials that are not anonymous also trigger a token request. Failures
    * there surface from createDirect and createDiscover.
    */
   private SsoServiceAccess(URI stsAddress, URI adminAddress, X509Certificate[] trustStore, Credentials credentials) {
      this.credentials = credentials;
      this.clientsFactory = new SsoServiceAccess.SsoClientFactory(trustStore, adminAddress, stsAddress, credentials);
      // Must run before acquireToken, which sends its request through tokenServiceClient.
      this.tokenServiceClient = this.clientsFactory.createTokenServiceClient();
      if (credentials.getAuthnType() != Credentials.AuthnType.Anonymous) {
         log.debug("Creating authenticated client for SSO administration service at: {}", adminAddress);
         // The admin client is bound to this first token, and later renewals in
         // getAuthenticationToken do not rebuild it.
         this.currentAuthnToken = this.acquireToken(new TokenSpec.Builder(MAX_LIFETIME_SECONDS).createTokenSpec());
         this.adminClient = this.clientsFactory.createAdminServiceClient(this.currentAuthnToken);
      } else {
         this.adminClient = this.clientsFactory.createAnonymousAdminServiceClient();
         log.info("Anonymous execution");
      }

   }

   public AdminClient getAdminService() {
      return this.adminClient;
   }

   public SecurityTokenService getTokenService() {
      return this.tokenServiceClient;
   }

   /**
    * Synchronized so that reading, renewing and replacing currentAuthnToken happen as one step for
    * concurrent callers. Example: with 20 seconds left, remainingLife is 20000 ms, which is at or
    * under 30000, so a new token is requested. With no token held the value is -1 and renewal is
    * always tried; for anonymous credentials that ends in the UnsupportedOperationException from
    * doAcquireToken.
    */
   public synchronized ClientConfiguration.AuthenticationData getAuthenticationToken() {
      long remainingLife = this.getCurrentTokenRemainingLifetime();
      // Renew when less than 30 seconds of the token's lifetime remain.
      boolean shouldRenew = remainingLife <= RENEW_THRESHOLD_SECONDS * 1000L;
      if (shouldRenew) {
         ClientConfiguration.AuthenticationData refreshed;
         try {
            refreshed = this.acquireToken(new TokenSpec.Builder(MAX_LIFETIME_SECONDS).createTokenSpec());
         } catch (SsoRuntimeException e) {
            // An SsoRuntimeException while the current token still has time left is dropped and
            // the old token is kept. Once that token has expired, or when none exists, the
            // exception is rethrown.
            reThrowIfCurrentHasExpired(remainingLife, e);
            refreshed = this.currentAuthnToken;
         }

         this.currentAuthnToken = refreshed;
      }

      return this.currentAuthnToken;
   }

   /**
    * Chooses the STS call by authentication type. For certificate credentials the result pairs the
    * token with the solution private key; for passwords it carries the token alone.
    */
   private ClientConfiguration.AuthenticationData doAcquireToken(TokenSpec tokenSpec) throws com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, ServerSecurityException, RequestExpiredException, TimeSynchronizationException, InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      SamlToken token = null;
      switch(this.credentials.getAuthnType()) {
      case Anonymous:
         throw new UnsupportedOperationException("Cannot acquire token without credentials");
      case Certificate:
         token = this.tokenServiceClient.acquireTokenByCertificate(tokenSpec);
         break;
      case Password:
         token = this.tokenServiceClient.acquireToken(this.credentials.getUsername(), this.credentials.getPassword(), tokenSpec);
         break;
      default:
         throw new Bug(String.format("Unexpected authentication type: %s", this.credentials.getAuthnType().name()));
      }

      return this.credentials.getAuthnType() == Credentials.AuthnType.Certificate ? new ClientConfiguration.AuthenticationData(token, this.credentials.getSolutionPrivateKey()) : new ClientConfiguration.AuthenticationData(token);
   }

   /**
    * Makes at most two attempts, and only an InvalidTokenException on the first attempt leads to a
    * second one. Every other listed failure, and an InvalidTokenException on the second attempt,
    * is logged and passed to Exceptions.logAsErrorAndThrow wrapped in an SsoServiceException, or
    * in a Bug for a rejected token request.
    */
   public ClientConfiguration.AuthenticationData acquireToken(TokenSpec tokenSpec) throws SsoServiceException {
      int MAX_ATTEMPTS = 2;

      for(int i = 0; i < MAX_ATTEMPTS; ++i) {
         try {
            return this.doAcquireToken(tokenSpec);
         } catch (AuthenticationFailedException e) {
            String message = "Token request rejected - authentication failure. Check if the passed credentials are valid.";
            Exceptions.logAsErrorAndThrow(log, message, new SsoServiceException(message, e));
         } catch (AccountLockedException e) {
            String message = "Token request rejected - account locked.";
            Exceptions.logAsErrorAndThrow(log, message, new SsoServiceException(message, e));
         } catch (TokenRequestRejectedException e) {
            String message = "Could not acquire SSO token - token request rejected. Exceptions of this type should be handled on a case-by-case basis, so please review if the current case is present.";
            Exceptions.logAsErrorAndThrow(log, message, new Bug(message, e));
         } catch (InvalidTokenException e) {
            // i is 0 on the first attempt, so only that attempt rebuilds the client; on the second
            // attempt i is 1 and the failure is reported.
            if (i < 1) {
               // Recreate the STS client to pick up current STS certificates, then retry.
               this.tokenServiceClient = this.clientsFactory.createTokenServiceClient();
            } else {
               String message = "Invalid token received from the SSO server - check if its STS certificates are valid.";
               Exceptions.logAsErrorAndThrow(log, message, new SsoServiceException(message, e));
            }
         } catch (CertificateValidationException e) {
            String message = "Server certificate could not be validated.";
            Exceptions.logAsErrorAndThrow(log, message, new SsoServiceException(message, e));
         } catch (TimeSynchronizationException e) {
            String message = "Token request was rejected due to significant time difference with the SSO server. Try synchronizing the clocks of PHVA and SSO server.";
            Exceptions.logAsErrorAndThrow(log, message, new SsoServiceException(message, e));
         } catch (SsoRuntimeException e) {
            String message = "A general error occured while attempting to acquire token from SSO service; will wrap and re-throw the exception. Re-trying the request might solve the problem; check the error details for more info";
            Exceptions.logAsErrorAndThrow(log, message, new SsoServiceException(message, e));
         }
      }

      return null;
   }

   /**
    * Milliseconds until the held token expires: -1 when no token is held and negative once it has
    * expired. Both cases fall under the renewal threshold and count as expired in
    * reThrowIfCurrentHasExpired.
    */
   private long getCurrentTokenRemainingLifetime() {
      long remainingLife;
      if (this.currentAuthnToken == null) {
         remainingLife = -1L;
      } else {
         long expirationTime = this.currentAuthnToken.getAuthToken().getExpirationTime().getTime();
         long now = System.currentTimeMillis();
         remainingLife = expirationTime - now;
      }

      return remainingLife;
   }

   /**
    * Generic in the exception type, so the caught exception is rethrown as it is, without
    * wrapping. A remainingLife of zero or less means there is no usable token to fall back on.
    */
   private static <T extends Exception> void reThrowIfCurrentHasExpired(long remainingLife, T e) throws T {
      if (remainingLife <= 0L) {
         throw e;
      }
   }

   /**
    * Copies the certificates the SSO server reports as trusted into the array that the STS client
    * configuration takes as its STS certificates.
    */
   private static X509Certificate[] getStsRootCertificates(ServerConfigurator sc) throws SystemException {
      return (X509Certificate[])sc.getTrustedCertificates().toArray(new X509Certificate[0]);
   }

   /**
    * Holds the trust certificates both as an array, for the STS connection, and as a key store
    * built once in the constructor, for admin clients.
    */
   private static final class SsoClientFactory {
      private final X509Certificate[] trustStore;
      private final URI adminAddress;
      private final URI stsAddress;
      private final Credentials credentials;
      private final KeyStore trustStoreJks;

      public SsoClientFactory(X509Certificate[] trustStore, URI adminAddress, URI stsAddress, Credentials credentials) {
         this.trustStore = trustStore;
         this.adminAddress = adminAddress;
         this.stsAddress = stsAddress;
         this.credentials = credentials;
         this.trustStoreJks = ToKeyStore.fromCertificates(trustStore);
      }

      /**
       * The anonymous admin client exists only for the certificate fetch. The finally block
       * disposes of it even when the fetch or the STS setup fails.
       */
      public SecurityTokenService createTokenServiceClient() {
         SsoServiceAccess.log.debug("Creating anonymous client for SSO administration service at: {}", this.adminAddress);
         AdminClient anonClient = this.createAnonymousAdminServiceClient();
         SsoServiceAccess.log.debug("Creating client for Security Token Service at: {}", this.stsAddress);
         SecurityTokenService stsClient;
         try {
            stsClient = this.createTokenServiceClient(this.stsAddress, this.trustStore, SsoServiceAccess.getStsRootCertificates(anonClient.getServerConfigurator()));
         } finally {
            anonClient.dispose();
         }
         return stsClient;
      }

      public AdminClient createAdminServiceClient(ClientConfiguration.AuthenticationData authenticationData) {
         return createAdminClient(this.adminAddress, this.trustStoreJks, authenticationData);
      }

      /**
       * Passing null makes createAdminClient use the factory's unauthenticated client.
       */
      public AdminClient createAnonymousAdminServiceClient() {
         return this.createAdminServiceClient(null);
      }

      private SecurityTokenService createTokenServiceClient(URI stsAddress, X509Certificate[] trustStore, X509Certificate[] stsCertificates) throws SystemException {
         // Holder-of-key settings, made from the solution key and certificate, are given only for
         // certificate credentials; other types get null.
         SecurityTokenServiceConfig.HolderOfKeyConfig hokConf = this.credentials.getAuthnType() == Credentials.AuthnType.Certificate ? new SecurityTokenServiceConfig.HolderOfKeyConfig(this.credentials.getSolutionPrivateKey(), this.credentials.getSolutionCertificate(), null) : null;
         SecurityTokenServiceConfig config;
         try {
            config = new SecurityTokenServiceConfig(new SecurityTokenServiceConfig.ConnectionConfig(stsAddress.toURL(), trustStore, null), stsCertificates, null, hokConf);
         } catch (MalformedURLException e) {
            String msg = "The location of the STS stored in the service registry was not a valid URL.";
            SsoServiceAccess.log.error(msg, e);
            throw new ServiceRegistryException(msg, e);
         }

         return DefaultSecurityTokenServiceFactory.getSecurityTokenService(config);
      }

      private static AdminClient createAdminClient(URI adminAddress, KeyStore ssoKs, ClientConfiguration.AuthenticationData authnData) {
         // Because the verifier rejects every thumbprint, the admin server is accepted only when
         // its chain verifies against ssoKs.
         VmomiClientConfiguration config = (new VmomiClientConfiguration.Builder(adminAddress)).setSslConfiguration(new VmomiClientConfiguration.SslConfiguration(new NullThumbprintVerifier(), ssoKs, null)).createConfig();
         AdminClientFactory factory = VmomiClientFactory.createAdminClientFactory(config);
         return authnData == null ? factory.createAdminClient() : factory.createAdminClient(new ClientConfiguration(authnData));
      }
   }
}
