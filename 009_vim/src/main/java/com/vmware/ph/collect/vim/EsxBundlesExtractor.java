/*
 * Collects support bundles from one ESX host through its vm-support.cgi endpoint. The constructor
 * gathers the host's management IP addresses and certificate. generateSupportBundle then asks the
 * session manager for a service ticket for a generation URL, trying each address in turn, and
 * returns that URL and ticket without sending any HTTP request. downloadSupportBundle later
 * fetches the URL with the ticket in a cookie and streams the body to a file. Every HTTP call goes
 * through accessUrl, which builds a new client each time, with a trust strategy made from the host
 * certificate.
 */
package com.vmware.ph.collect.vim;

import com.vmware.ph.common.MoRef;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.utils.Exceptions;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.host.VirtualNic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsxBundlesExtractor extends AbstractBundleExtractor {
	private static final Logger log = LoggerFactory.getLogger(EsxBundlesExtractor.class);

	private final SessionManager sessionManager;
	private final byte[] certificate;
	private final String[] availableIps;

	public EsxBundlesExtractor(VcServerView vcView, HostSystem host) {
		this.sessionManager = vcView.createStub(SessionManager.class,
				new MoRef(SessionManager.class, "SessionManager"));

		// Addresses are kept in the order the management interfaces are returned, and
		// executeRequest tries them in that order. A host with no such interfaces makes every
		// request return null.
		VirtualNic[] hostNics = InventoryScanner.getHostManagementInterfaces(host, vcView);
		availableIps = new String[hostNics.length];
		for (int i = 0; i < hostNics.length; i++) {
			availableIps[i] = hostNics[i].getSpec().getIp().getIpAddress();
		}

		// The certificate is read once here and reused for every connection this extractor makes.
		certificate = host.getConfig().getCertificate();
	}

	private <T> T executeRequest(VmSupportRequest<T> request) {
		for (String ipAddress : availableIps) {
			StringBuilder requestUrlBuilder = new StringBuilder();
			StringBuilder encodedQueryUrlBuilder = new StringBuilder();
			// Two forms of the same URL are built side by side: the raw form is sent to the
			// session manager to get a ticket, and the encoded form is the one later accessed. For
			// manifests "A:b C:d", the raw query is "manifests=A:b C:d" and the encoded one is
			// "manifests=A%3Ab+C%3Ad".
			String prefix = "https://" + ipAddress + "/cgi-bin/vm-support.cgi?";
			requestUrlBuilder.append(prefix);
			encodedQueryUrlBuilder.append(prefix);
			int added = 0;
			for (NameValuePair pair : request.getQueryParameters()) {
				if (added > 0) {
					requestUrlBuilder.append("&");
					encodedQueryUrlBuilder.append("&");
				}

				requestUrlBuilder.append(pair.getName() + "=" + pair.getValue());

				String encoding = "UTF-8";
				try {
					encodedQueryUrlBuilder.append(
							URLEncoder.encode(pair.getName(), encoding)
							+ "="
							+ URLEncoder.encode(pair.getValue(), encoding));
				} catch (UnsupportedEncodingException e) {
					log.error("Unsupported encoding {}", encoding);
				}
			}

			String requestUrl = requestUrlBuilder.toString();

			log.debug("Requesting service ticket for {} via {}",
					request.getDescription(), requestUrl);
			SessionManager.HttpServiceRequestSpec spec = new SessionManager.HttpServiceRequestSpec();
			spec.setUrl(requestUrl);
			try {
				SessionManager.GenericServiceTicket serviceTicket = sessionManager.acquireGenericServiceTicket(spec);
				log.debug("Acquired generic service ticket for URL '{}'", spec.getUrl());
				// The request receives the encoded URL together with the ticket, so a stored URL
				// is exactly what accessUrl fetches later.
				request.ticketAcquired(encodedQueryUrlBuilder.toString(), serviceTicket);

				if (request.consumesResponse()) {
					// special flow: processing response within the request itself:
					HttpResponse response = accessUrl(encodedQueryUrlBuilder.toString(), certificate, serviceTicket);
					HttpEntity entity = response.getEntity();

					try {
						T result = request.retrieveResult(entity);
						log.debug("Successfully completed request for '{}'; returning from method.",
								request.getDescription());
						return result;
					} finally {
						// The entity is consumed even when retrieveResult throws, so its stream is
						// not left open before the next address is tried.
						EntityUtils.consumeQuietly(entity);
					}

				} else {
					// No HTTP request is sent here, and the result comes only from what
					// ticketAcquired stored.
					return request.retrieveResult(null);
				}

			} catch (Exception e) {
				log.warn("Could not complete request for '" + request.getDescription() + "' via IP " + ipAddress, e);
			}
		}

		return null;
	}

	/**
	 * Strategy for a single vm-support.cgi request: supplies the query parameters and decides what is done with the
	 * acquired ticket and the HTTP response.
	 *
	 * <p>
	 * If {@link #consumesResponse()} returns true, the URL is accessed right after the ticket is passed to
	 * {@link #ticketAcquired(String, SessionManager.GenericServiceTicket)} and the response entity is handed to
	 * {@link #retrieveResult(HttpEntity)}, which processes the stream itself.
	 * </p>
	 * <p>
	 * If {@link #consumesResponse()} returns false, no HTTP request is sent and {@link #retrieveResult(HttpEntity)}
	 * is called with null.
	 * </p>
	 * @param <T> the type of the result
	 */
	private interface VmSupportRequest<T> {

		/**
		 * The query pairs, in order. Each name and value is URL-encoded for the accessed URL but
		 * left raw for the ticket request.
		 */
		NameValuePair[] getQueryParameters();

		String getDescription();

		/**
		 * Called once for each acquired ticket, before any HTTP request, with the encoded full
		 * URL.
		 */
		void ticketAcquired(String fullUrl, SessionManager.GenericServiceTicket ticket);

		boolean consumesResponse();

		T retrieveResult(HttpEntity requestResponse) throws IOException;
	}

	/**
	 * Return a "reference" to the generated bundle, i.e. the URL and the ticket to download it later on. Generating
	 * the bundle is left to the ESX side, the actual downloading is postponed.
	 *
	 * <p>
	 * Manifests that are not retrievable this way are filtered out from the generation request first.
	 * </p>
	 *
	 * @param manifestNames the manifests the bundle should contain
	 * @return the access info, or null if no manifest remains or the request fails on every host address
	 */
	@Nullable
	protected SupportBundleAccessInfo generateSupportBundle(String[] manifestNames) {
		// check each manifest and only leave the manifests which will not match the blacklist:
		List<String> manifests = new LinkedList<>();
		for (String mf : manifestNames) {
			// Nine manifest names are dropped before anything is sent, and the remaining entries
			// keep their order. Each entry must be non-null because equals is called on it.
			if (!(mf.equals("HungVM:Send_NMI_To_Guest")
					|| mf.equals("HungVM:Coredump_VM")
					|| mf.equals("HungVM:Suspend_VM")
					|| mf.equals("PerformanceSnapshot:vsi")
					|| mf.equals("Testing:test-esx-logs")
					|| mf.equals("Installer:base")
					|| mf.equals("VirtualMachines:SnapshotsAndMemoryImages")
					|| mf.equals("FileSystem:vmfsheader")
					|| mf.equals("IntegrityChecks:md5sums")
					)) {
				manifests.add(mf);
			}
		}

		if (manifests.isEmpty()) {
			return null;
		}

		Exceptions.traceEnteringWithInput(log, "" +  manifests);

		VmSupportRequest<SupportBundleAccessInfo> generateBundlesRequest =
				new VmSupportRequest<SupportBundleAccessInfo>() {
					private SupportBundleAccessInfo info;

					@Override
					public NameValuePair[] getQueryParameters() {
						// The remaining manifests are joined with single spaces into one value, so
						// ["A:b", "C:d"] becomes "A:b C:d".
						String manifestsVal = StringUtils.join(manifests, " ");
						NameValuePair manifestsParam = new BasicNameValuePair("manifests", manifestsVal);

						return new NameValuePair[] { manifestsParam };
					}

					@Override
					public String getDescription() {
						return "generate support bundles";
					}

					@Override
					public SupportBundleAccessInfo retrieveResult(HttpEntity requestResponse) throws IOException {
						return info;
					}


					@Override
					public void ticketAcquired(String fullUrl, SessionManager.GenericServiceTicket ticket) {
						// Keeps the URL and ticket for the caller. retrieveResult, called right
						// after with null, returns this value.
						info = new SupportBundleAccessInfo(fullUrl, ticket);
					}

					@Override
					public boolean consumesResponse() {
						return false;
					}
				};

		return executeRequest(generateBundlesRequest);

	}

	public void downloadSupportBundle(SupportBundleAccessInfo info, File destinationFile) throws IOException {
		assert null != destinationFile;
		// info must be non-null, and its URL is the encoded generation URL from
		// generateSupportBundle.
		log.debug("Requesting to download bundle. Request address is " + info.getBundleAccessUrl());

		HttpResponse response = accessUrl(info.getBundleAccessUrl(), certificate,
				info.getBundleAccessTicket());

		log.debug("Request to download bundle received response: " + response.getStatusLine());
		// Any status other than 200 closes the response and throws before the destination file is
		// created.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			HttpClientUtils.closeQuietly(response);
			throw new IOException("Downloading the bundle from " + info.getBundleAccessUrl() + " failed: "
					+ response.getStatusLine());
		}

		// Missing parent folders are created. A false result from mkdirs is not checked, and the
		// FileOutputStream below reports any resulting failure.
		destinationFile.getAbsoluteFile().getParentFile().mkdirs();

		OutputStream out;
		try {
			out = new FileOutputStream(destinationFile);
		} catch (IOException e) {
			// The response is closed before rethrowing, because the finally block below covers
			// only the copy.
			HttpClientUtils.closeQuietly(response);
			throw e;
		}
		try {
			long contentLength = response.getEntity().getContentLength();
			String destPathName = destinationFile.getAbsolutePath();

			log.debug("Writing bundle to file {}, expected bundle file size (as reported by the HTTP response body "
					+ "length) is (negative means \"don't know\"){}.",
					destPathName, (contentLength));
			// copyLarge counts in a long, so bundles over 2 GB are counted correctly. A
			// contentLength of -1 means the server did not report a length.
			long totalRead = IOUtils.copyLarge(response.getEntity().getContent(), out);
			log.debug("Writing bundle to file completed. Read {} bytes from HTTP stream, expected {}",
					totalRead, contentLength);
		} finally {
			HttpClientUtils.closeQuietly(response);
			// The file stream is flushed and closed in this finally block, so it runs whether or
			// not the copy throws.
			out.flush();
			out.close();
		}
	}

	private HttpResponse accessUrl(String accessUrl, byte[] certificate,
			SessionManager.GenericServiceTicket accessTicket) throws ClientProtocolException, IOException {

		try {
			// The same SingleHostTrustStrategy object is passed as both the trust strategy and the
			// host name verifier.
			SingleHostTrustStrategy trustStrategy = new SingleHostTrustStrategy(certificate, accessUrl);
			HttpClient client = createHttpClient(accessUrl, trustStrategy, trustStrategy);
			HttpGet httpGet = formRequest(accessUrl, accessTicket);

			return client.execute(httpGet);
		} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException
				| CertificateException e) {
			// TLS setup failures are wrapped in IOException, so callers handle them like network
			// errors, and executeRequest moves on to the next address.
			String message = "FAILED connecting to URL " + accessUrl + " the support bundle for this host will not be"
					+ " downloaded.";
			log.error(message, e);
			throw new IOException(message, e);
		}
	}

	private static HttpGet formRequest(String url, SessionManager.GenericServiceTicket ticket) {
		HttpGet httpGet = new HttpGet(url);

		// The ticket id is sent in the vmware_cgi_ticket cookie, which is the only credential this
		// request carries.
		httpGet.setHeader("Cookie", "vmware_cgi_ticket=" + ticket.getId());
		return httpGet;
	}

	/**
	 * Holds the URL and ticket needed to download a bundle later. Both fields are final and are
	 * returned as received.
	 */
	static class SupportBundleAccessInfo {
		private final String bundleAccessUrl;
		private final SessionManager.GenericServiceTicket bundleAccessTicket;

		public SupportBundleAccessInfo(String bundleAccessUrl, SessionManager.GenericServiceTicket bundleAccessTicket) {
			this.bundleAccessUrl = bundleAccessUrl;
			this.bundleAccessTicket = bundleAccessTicket;
		}

		public String getBundleAccessUrl() {
			return bundleAccessUrl;
		}

		public SessionManager.GenericServiceTicket getBundleAccessTicket() {
			return bundleAccessTicket;
		}

	}
}
