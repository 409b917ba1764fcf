/*
 * Opens a logged-in vmomi connection to a vCenter endpoint and later closes it. The constructor
 * loads the VIM connection settings and builds an HTTP configuration with the chosen SSL trust
 * mode. It then creates a thread pool executor and the client, logs in through a LoginMethod, and
 * wraps the client in a VcConnectionContext. If login fails, the client and executor are shut down
 * before the exception leaves. Stub creation goes through the context's client, and stop, which
 * close also calls, logs out, shuts the client down and waits briefly for the executor.
 */
package com.vmware.ph.common.vsphere.vim;

import com.vmware.ph.common.MoRef;
import com.vmware.ph.common.SslTrustType;
import com.vmware.ph.common.settings.VimConnectionConfig;
import com.vmware.ph.common.vsphere.ConnectionConfig;
import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.ph.common.vsphere.SsoService;
import com.vmware.ph.common.vsphere.impl.ThumbprintVerifierFactory;
import com.vmware.ph.exceptions.system.ConnectionException;
import com.vmware.ph.utils.ArgumentChecker;
import com.vmware.ph.utils.Exceptions;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which knows how to establish and close a connection with vCenter. The
 * returned client is made available in the connection context upon creation.
 * Endpoints, thumbprints and credentials are set during this stage and may not
 * be changed once a connection is established.
 */
public class VcServerView
   implements ServerView<VcConnectionContext>, VimMoids, Closeable {
   /**
    * Runs the client's HTTP work; createClient assigns it during construction, and it is shut down
    * by a failed login or by stop.
    */
   private ExecutorService executor;

   /**
    * The logger name is prefixed, giving "ph.collect.VcServerView".
    */
   private static final Logger log = LoggerFactory
      .getLogger("ph.collect."
         + VcServerView.class.getSimpleName());

   /**
    * Reason text passed to ConnectionException when the endpoint cannot be reached during login.
    */
   private static final String CONNECTION_REASON = "Logging in to VC";

   private final VcConnectionContext connectionContext;
   private final ConnectionConfig connectionConfig;
   /**
    * Trust mode read at construction, so getTrustType reports what this connection was opened with
    * even if the provider's settings change later.
    */
   private final SslTrustType trustTypeForThisConnection;
   /**
    * Read by the constructor and again, separately, when the thread pool is built.
    */
   private final VimConnectionConfig.Provider vimConfigProvider;

   static {
      // Registers the VIM binding package with the VMODL context once per class load, before any
      // client or stub from this class exists.
      final String vimCtx = "com.vmware.vim.binding.vim";
      log.debug("Initializing VIM VMODL context for " + vimCtx);
      VmodlContext.initContext(new String[] { vimCtx });
   }

   public static VmodlVersion getTheVimVmodlVersionWeUse() {
      final VmodlVersionMap versionMap =
         VmodlVersionMap.Factory.getVmodlVersionMap();
      return versionMap.getVersion(version8.class);
   }

   /**
    * Used only by the assertion in createVcCreds; it looks up the same version8 entry as
    * getTheVimVmodlVersionWeUse.
    */
   private static VmodlVersion getMnNextVersion() {
      return VmodlVersionMap.Factory.getVmodlVersionMap()
         .getVersion(version8.class);
   }


   /**
    * @return a {@link ThreadPoolExecutor} which is based on the configuration
    *         parameters from {@link VimConnectionConfig}.
    */
   private ThreadPoolExecutor createThreadPoolExecutor() {
      // Thread names come from the stack at this call, so they point at the code that constructed
      // the view.
      final String patternString = buildThreadPatternString();
      final ThreadFactory threadFactory =
         new BasicThreadFactory.Builder().namingPattern(patternString).build();
      final VimConnectionConfig vimConnectionConfig =
         vimConfigProvider.loadVimConnectionConfig();
      // The executor grows past the core size only once the bounded queue is full; with the
      // default policy, a task arriving when the queue and the maximum threads are all full is
      // rejected with RejectedExecutionException.
      final ThreadPoolExecutor executor =
         new ThreadPoolExecutor(vimConnectionConfig.getCoreThreadPoolSize(),
            vimConnectionConfig.getMaxThreadPoolSize(),
            vimConnectionConfig.getMaxThreadIdleTimeInSeconds(),
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(vimConnectionConfig.getWorkQueueCapacity()),
            threadFactory);
      // Core threads also end after the idle time, so an idle connection keeps no threads alive.
      executor.allowCoreThreadTimeOut(true);
      return executor;
   }

   private static String buildThreadPatternString() {
      final StackTraceElement[] stackTrace =
         Thread.currentThread().getStackTrace();
      // Index 4 must exist for the fallback; the assertion is only checked when assertions are
      // enabled.
      assert 4 < stackTrace.length;
      // name the threads after the caller frames, falling back to shallower ones on short stacks
      int depth = 7;
      if (stackTrace.length <= depth) {
         depth = 4;
      }
      final StackTraceElement parentStackEl = stackTrace[depth];
      final StackTraceElement childStackEl = stackTrace[depth - 1];
      return formatFileName(parentStackEl) + parentStackEl.getLineNumber() + "-"
            + parentStackEl.getMethodName() + "." + formatFileName(childStackEl)
            + childStackEl.getLineNumber() + "-" + childStackEl.getMethodName()
            + "-%d";
   }

   private static String formatFileName(final StackTraceElement stackEl) {
      final String fn = stackEl.getFileName();
      // "Foo.java" becomes "Foo:"; a frame without a file name falls back to the class name plus a
      // colon, e.g. "pkg.Foo:".
      return fn != null ? fn.replace(".java", ":") : stackEl.getClassName() + ":";
   }

   /**
    * Connects and logs in at once, so a constructor that returns leaves a view holding a session;
    * only connectionConfig is checked for null.
    */
   public VcServerView(final ConnectionConfig connectionConfig,
      final VmodlVersion clientVersion, LoginMethod loginMethod,
      final String locale,
      final VimConnectionConfig.Provider vimConfigProvider)
      throws InvalidLogin, NoPermissionException {
      this.vimConfigProvider = vimConfigProvider;
      // Rejects a null connectionConfig before its first dereference in the address lookup below.
      new ArgumentChecker()
         .addCheckNotNull(connectionConfig, "connectionConfig")
         .checkLogErrorAndThrow(log);

      this.connectionConfig = connectionConfig;

      final URI endPoint = connectionConfig.getAddress();
      log.debug(Exceptions.getCurrentLocation() + " to " + endPoint
         + " using clientVersion " + clientVersion + "  locale:" + locale);

      final VimConnectionConfig vimConfig =
         vimConfigProvider.loadVimConnectionConfig();
      this.trustTypeForThisConnection = vimConfig.getTrustTypeForVcConnections();
      // Creating the client also assigns the executor field, which the finally block below depends
      // on.
      final Client client =
         createClient(clientVersion, vimConfig, loginMethod);

      // The session manager is addressed by its fixed managed object id from VimMoids.
      final SessionManager sm = client.createStub(SessionManager.class,
         new MoRef(SessionManager.class, SESSION_MANAGER));
      UserSession userSession = null;
      try {
         log.debug(
            Exceptions.getCurrentLocation() + " Logging in with locale " + locale);
         userSession = loginMethod.login(sm, locale);
         log.debug(Exceptions.getCurrentLocation() + " Logged  in successfully.");
      } catch (final InvalidLocale ex) {
         final String message =
            "Received invalid locale error when trying to connect to " + endPoint
               + "; locale is: " + locale;
         Exceptions.logAsErrorAndThrow(log, message,
            new IllegalArgumentException(message, ex));
      } catch (final ClientException ex) {
         final String message = "VC at " + endPoint + " is unreachable.";
         Exceptions.logAsErrorAndThrow(log, message,
            new ConnectionException(ex, VcServerView.class.getSimpleName(),
               endPoint + "", CONNECTION_REASON));
      } catch (final NoPermission ex) {
         // The fault's object reference is rewrapped in MoRef when present; a null one prints as
         // "null" in the message.
         ManagedObjectReference mor = ex.getObject();
         if (null != mor) {
            mor = new MoRef(mor);
         }
         final String message = "No permission to perform login. Missing "
            + ex.getPrivilegeId() + " on " + mor
            + ". This means that an authenticated connection to " + endPoint
            + " will not be established. Please make sure you have the right permission.";
         Exceptions.logAsErrorAndThrow(log, message,
            new NoPermissionException(message));
      } finally {
         if (userSession == null) {
            // the login failed, so this view is never stopped: its client and executor end here
            client.shutdown();
            executor.shutdown();
         }
      }
      // do not keep reference to passed in stuff
      loginMethod = null;

      // we did not throw, so we must have logged in
      userSession.getKey();
      // The context wraps the same client; the Sic part built here is where stop later reads the
      // session manager reference.
      final VcConnectionContext.Builder builder =
         new VcConnectionContext.Builder(client);
      connectionContext =
         builder.setVmomiClient(client).buildSi().buildSic().build();
   }

   /**
    * Token variant: the SSO service is wrapped in a TokenLogin before delegating to the main
    * constructor.
    */
   public VcServerView(final ConnectionConfig connectionConfig,
      final VmodlVersion clientVersion, final SsoService sso,
      final String locale,
      final VimConnectionConfig.Provider vimConfigProvider)
      throws InvalidLogin, NoPermissionException {
      this(connectionConfig, clientVersion, createVcCreds(sso, clientVersion),
         locale, vimConfigProvider);
   }

   /**
    * Password variant: the credentials are wrapped in a UserPassLogin before delegating.
    */
   public VcServerView(final ConnectionConfig connectionConfig,
      final VmodlVersion clientVersion, final Credentials creds,
      final String locale,
      final VimConnectionConfig.Provider vimConfigProvider)
      throws InvalidLogin, NoPermissionException {
      this(connectionConfig, clientVersion, new UserPassLogin(creds), locale,
         vimConfigProvider);
   }

   private static LoginMethod createVcCreds(final SsoService sso,
      final VmodlVersion clientVersion) {
      // Token login is only meant for client versions compatible with version8; the check runs
      // only when assertions are enabled.
      assert clientVersion.isCompatible(getMnNextVersion());
      return new TokenLogin(sso);
   }

   @Override
   public VcConnectionContext getConnectionContext() {
      return connectionContext;
   }

   @Override
   public <T extends ManagedObject> T createStub(final Class<T> clazz,
      final ManagedObjectReference moRef) {
      // Every stub is bound to the client in the connection context, so it stops working once stop
      // shuts that client down.
      return getConnectionContext().getVmomiClient().createStub(clazz, moRef);
   }

   @Override
   public <T extends ManagedObject> T createStub(final MoRef moRef) {
      throw new NotImplemented();
   }

   @Override
   public <T extends ManagedObject> T createStub(final Class<T> clazz,
      final String moId) {
      // Builds the reference from a class and a bare id, e.g. SessionManager.class with
      // "SessionManager".
      final ManagedObjectReference mor = new MoRef(clazz, moId);
      return getConnectionContext().getVmomiClient().createStub(clazz, mor);
   }

   @Override
   public void start() throws InterruptedException, ExecutionException {
      // Nothing to do
   }

   @Override
   public void stop() {
      Exceptions.traceEntering(log);
      // A failed logout is only logged at info, so the client is still shut down and the executor
      // still stopped, e.g. when the session has already expired.
      if (connectionContext != null) {
         // logout only if we have an active session
         try {
            // Logout uses the session manager reference from the service instance content rather
            // than the fixed id used at login.
            final SessionManager sm =
               createStub(SessionManager.class, connectionContext.getSic().getSessionManager());
            sm.logout();
         } catch (final Exception e) {
            log.info(
               "Could not logout. The cause is in the exception which follows. "
                  + "This is not a problem, I'm just being verbose. Continuing as if nothing "
                  + "happened. If the exception is not because of an expired VC/ESX session "
                  + "then the worst case scenario would be a leftover active user session on "
                  + "the (VC/ESX) server, however this session will expire soon or late, "
                  + "so no worries.",
               e);
         }
         connectionContext.getVmomiClient().shutdown();
      }
      if (executor != null) {
         // Shutdown lets queued tasks finish; the wait is capped at five seconds, after which stop
         // returns with a warning while threads may still run.
         executor.shutdown();
         try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
            if (!executor.isTerminated()) {
               log.warn(getClass().getSimpleName()
                  + "'s executor did not terminate in time.");
            }
         } catch (final InterruptedException e) {
            log.warn(getClass().getSimpleName()
               + "'s executor was interruped while awaiting its termination.", e);
         }
      }
      Exceptions.traceExiting(log);
   }

   /**
    * TRUST_SERVER_CERTIFICATE trusts the configured anchors through an in-memory store, or leaves
    * the trust store unset when none can be built. TRUST_THUMBPRINT checks against the configured
    * thumbprint, and TRUST_ALL accepts any certificate; a value without a case leaves config
    * unchanged.
    */
   private void addTrustParameters(final HttpConfiguration config,
      final SslTrustType trustType) {
      switch (trustType) {
         case TRUST_SERVER_CERTIFICATE: {
            final KeyStore tempKeyStore = createTempKeyStore();
            if (tempKeyStore != null) {
               config.setTrustStore(tempKeyStore);
            }
            break;
         }
         case TRUST_THUMBPRINT: {
            final ThumbprintVerifier verifier = createThumbprintVerifier(connectionConfig);
            config.setThumbprintVerifier(verifier);
            break;
         }
         case TRUST_ALL: {
            final ThumbprintVerifier verifier = new AllowAllThumbprintVerifier();
            config.setThumbprintVerifier(verifier);
            break;
         }
      }
   }

   private Client createClient(final VmodlVersion clientVersion,
      final VimConnectionConfig vimConfig, final LoginMethod loginMethod) {
      Exceptions.traceEntering(log);
      final HttpConfiguration config =
         HttpConfiguration.Factory.newInstance();
      // The connection timeout is set in milliseconds straight from the settings.
      config.setTimeoutMs(vimConfig.getMaxConnectionTimeoutInMillis());

      addTrustParameters(config, vimConfig.getTrustTypeForVcConnections());

      // The login method runs after the trust settings, so anything it sets on the same fields
      // takes effect over them.
      loginMethod.modifyConnection(config);

      final HttpClientConfiguration clientConfig =
         HttpClientConfiguration.Factory.newInstance();
      // Sets the executor field as a side effect, so it exists from client creation on.
      executor = createThreadPoolExecutor();
      clientConfig.setExecutor(executor);
      clientConfig.setHttpConfiguration(config);

      final URI endPoint = connectionConfig.getAddress();
      // The client version class fixes the VMODL version the client speaks to the endpoint.
      final Client res = Client.Factory.createClient(endPoint,
         clientVersion.getVersionClass(), clientConfig);

      Exceptions.traceExitingWithResult(log, res.toString());
      return res;
   }

   private ThumbprintVerifier createThumbprintVerifier(
      final ConnectionConfig config) {
      // The expected thumbprint comes from the connection config of this view.
      return ThumbprintVerifierFactory
         .createVerifier(config.getTrustedThumbprint());
   }

   /**
    * Creates an in-mem trust store based on the trust anchors provided in the connection config
    * @return the in-mem trust store, or null if there are no trust anchors or it could not be created
    */
   private KeyStore createTempKeyStore() {
      log.trace(
         "Creating in-memory trust store for VC at " + connectionConfig.getAddress());
      KeyStore tempKeyStore = null;
      try {
         // A null or empty anchor list returns null at once, so the trust store stays unset; the
         // finally block still logs completion.
         if (connectionConfig.getTrustAnchors() == null
            || connectionConfig.getTrustAnchors().isEmpty()) {
            log.trace("There are no trust anchors for VC " + connectionConfig
               .getAddress() + ", connection to it will "
               + "happen without a trustore, this will result in SSL exception "
               + "if the VC certificate is not trusted by an official trusted authority.");
            return null;
         }
         tempKeyStore = KeyStore.getInstance("JKS");
         // Loading with null input initialises an empty store, which is required before entries
         // can be set.
         tempKeyStore.load(null, null);
         for (final X509Certificate cert : connectionConfig.getTrustAnchors()) {
            try {
               // Entries are keyed by subject DN, so two anchors with the same subject share one
               // alias and the later one replaces the earlier.
               tempKeyStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
               log.trace("Adding " + cert + " as trusted authority for "
                  + connectionConfig.getAddress());
            } catch (final KeyStoreException e) {
               // A certificate that cannot be added is skipped; the others stay in the store.
               log.warn(
                  "Cannot add certificate " + cert + " for, connection to VC "
                     + connectionConfig.getAddress()
                     + ", this certificate will not be trusted",
                  e);
            }
         }
         return tempKeyStore;
      } catch (final GeneralSecurityException | IOException e) {
         // A store that cannot be created at all falls through to return null, like the no-anchor
         // case.
         log.warn(
            "FAILED to create in-memory trust store for VC at "
               + connectionConfig.getAddress()
               + " connection this VC will happen without a trustore, this will result in SSL"
               + " exception if the VC certificate is not trusted by an official trusted authority.",
            e);
      } finally {
         log.trace("FINISHED creating in-memory trust store for VC at "
            + connectionConfig.getAddress());
      }
      return null;
   }


   @Override
   public void close() {
      // Closing is the same as stopping, so a try-with-resources block logs out and frees the
      // threads.
      stop();
   }

   @Override
   public String toString() {
      return super.toString() + "[conn=" + getConnectionContext() + "]";
   }

   @Override
   public boolean equals(final Object o) {
      // Views are equal when their connection contexts are equal, which matches hashCode below.
      if (! (o instanceof VcServerView)) {
         return false;
      }
      return ObjectUtils.equals(getConnectionContext(),
         ((VcServerView) o).getConnectionContext());
   }

   @Override
   public int hashCode() {
      return getConnectionContext().hashCode();
   }

   public List<X509Certificate> getCertificates() {
      // Returns the configured anchor list itself, which may be null.
      return connectionConfig.getTrustAnchors();
   }

   public SslTrustType getTrustType() {
      return trustTypeForThisConnection;
   }
}
