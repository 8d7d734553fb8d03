package org.dmfs.dav;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.methods.DavMethod;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.parser.CurrentUserPrincipalProperty;
import org.dmfs.dav.parser.CurrentUserPrivilegeSetProperty;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.MountpointTargetUrlProperty;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

/**
 * Generic WebDav client - use one of the conrete implementations
 */
public abstract class DavClient
{

	static final Set NO_GZIP_METHODS = CodecUtils.newHashSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT" });

	/**
	 * A list of well-known path for discovering the current user principal.
	 */
	protected final static String WELL_KNOWN_PATHS[] = { "/.well-known/carddav/", "/", "/SOGo/dav/", "/groupdav.php/", "/.well-known/caldav/", "/dav/"

	};

	protected final DefaultHttpClient httpClient;
	protected URI baseUri;
	private final HttpContext httpContext = new BasicHttpContext();

	private boolean preemptiveAuthEnabled = false;

	protected String currentUser = null;

	protected boolean writable = true;
	protected final Map optionsCache = new HashMap();

	protected final Map resourceCache = new HashMap();

	private final Set visitedRedirects = new HashSet();
	private int redirectsLeft = 5;
	protected List principals = new ArrayList();

	private long lastRequestTime = 0;
	private long minRequestInterval = 0;

	HttpRequestInterceptor preemptiveAuthInterceptor;
	HttpRequestInterceptor acceptEncodingInterceptor;
	HttpResponseInterceptor serverResponseInterceptor;
	HttpResponseInterceptor mobileMeInterceptor;

	private ServerCertTrustManager certificateStore;

	private HttpParams params;

	public DavClient(final String url)
	{
		preemptiveAuthInterceptor = new PreemptiveAuthInterceptor(this);
		acceptEncodingInterceptor = new AcceptEncodingInterceptor(this);
		serverResponseInterceptor = new ServerResponseInterceptor(this);
		mobileMeInterceptor = new MobileMeHeaderInterceptor(this);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();

		try
		{
			certificateStore = new ServerCertTrustManager();
			TlsSocketFactory socketFactory = new TlsSocketFactory(certificateStore);
			schemeRegistry.register(new Scheme("https", socketFactory, 443));
		}
		catch (final NoSuchAlgorithmException e)
		{
			// ignore
		}
		catch (final KeyStoreException e)
		{
			// ignore
		}

		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		params = new BasicHttpParams();

		final ClientConnectionManager connectionManager = new SingleClientConnManager(params, schemeRegistry);

		httpClient = new DefaultHttpClient(connectionManager, params);

		HttpConnectionParams.setSoTimeout(params, 60000);

		HttpConnectionParams.setConnectionTimeout(params, 30000);

		AuthParams.setCredentialCharset(params, "UTF-8");

		baseUri = URI.create(url.endsWith("/") ? url : url + "/");

		httpClient.setRedirectHandler(new NoRedirectHandler(this));

		final AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
		authSchemeRegistry.register("Basic", new BasicSchemeFactory());
		authSchemeRegistry.register("Digest", new Md5DigestSchemeFactory());

		// these interceptors are not used for secureserver.net hosts
		if (!baseUri.getHost().endsWith("secureserver.net"))
		{
			httpClient.addRequestInterceptor(acceptEncodingInterceptor);
			httpClient.addResponseInterceptor(serverResponseInterceptor);
		}

		// add the response interceptor for mobileme authentication hack.
		httpClient.addResponseInterceptor(mobileMeInterceptor);

		httpClient.setAuthSchemes(authSchemeRegistry);

		if (baseUri.getHost().endsWith("yahoo.com"))
		{
			minRequestInterval = 2800;
			lastRequestTime = SystemClock.elapsedRealtime();
			Logger.info("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");
			enablePreemptiveAuth();
		}

	}

	private HttpResponse executeWithRetry(final DavMethod method) throws IOException
	{
		int retries = 3;
		while (true)
		{
			// check if we must obey a minimum request interval
			if (minRequestInterval > 0)
			{
				if (minRequestInterval > 0 && lastRequestTime != 0)
				{
					final long currentTime = SystemClock.elapsedRealtime();
					final long timeDelta = currentTime - lastRequestTime;
					if (timeDelta < minRequestInterval)
					{
						Logger.info("org.dmfs.dav.Dav", "limiting connection rate!");
						SystemClock.sleep(minRequestInterval - timeDelta);
					}
				}
				lastRequestTime = SystemClock.elapsedRealtime();
			}
			try
			{
				return httpClient.execute(method, httpContext);
			}
			catch (final ConnectTimeoutException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (final SocketTimeoutException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (final SocketException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (final UnknownHostException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (final SSLProtocolException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (final IOException e)
			{
				if (retries <= 1)
				{
					throw e;
				}
			}
			Logger.error("org.dmfs.dav.Dav", "connection error - trying again");
			retries--;

		}
	}

	/**
	 * Does nothing.
	 */
	public final static void touch()
	{
	}

	/**
	 * Sets the username/password credentials for HTTP Basic/Digest authentication
	 * 
	 * @param username
	 * @param password
	 */
	public final void setCredentials(final String username, final String password)
	{
		final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(baseUri.getHost(), baseUri.getPort()), new UsernamePasswordCredentials(username, password));

		httpClient.setCredentialsProvider(credentialsProvider);
	}

	/**
	 * Make this client trust the given server certificate.
	 * 
	 * @param cert
	 */
	public final void addCertificate(final X509Certificate cert)
	{
		certificateStore.addTrustedCertificate(cert);
	}

	/**
	 * Enables proxy support.
	 * 
	 * @param proxy
	 */
	public final void setProxy(HttpHost proxy)
	{
		if (proxy != null)
		{
			Logger.info("org.dmfs.dav.Dav", "using proxy: " + proxy.getHostName() + ":" + proxy.getPort());
		}
		ConnRouteParams.setDefaultProxy(params, proxy);
	}

	public final void addRequestInterceptor(final HttpRequestInterceptor interceptor)
	{
		httpClient.addRequestInterceptor(interceptor, 0); // add at the beginning of the
														  // interceptor chain
	}

	/**
	 * Executes the given method with the supplied context information
	 * 
	 * @param method
	 *            a {@link DavMethod} instance
	 * @throws DavException
	 * @throws DavSyntaxException
	 */
	public final boolean execute(final DavMethod method) throws IOException, DavException, DavSyntaxException
	{

		HttpResponse response;
		redirectsLeft = 5;
		visitedRedirects.clear();
		while (true)
		{
			if (!writable && method.isRetryable())
			{
				throw new DavSyntaxException("dav client is set to read only");
			}

			response = executeWithRetry(method);
			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 401 && !response.getStatusLine().getReasonPhrase().contains("Not Found"))
			{
				final HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					// Do not need the rest
					entity.consumeContent();
				}
				throw new DavException();
			}

			// CommuniGate Pro workaround
			if (statusCode == 401 && !preemptiveAuthEnabled)
			{
				final HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					// Do not need the rest
					entity.consumeContent();
				}
				// some times we get 401 with reason "Not Found", therefore
				// retry using preemptive authentication
				Logger.error("org.dmfs.dav.Dav", "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
				enablePreemptiveAuth();
				continue;
			}

			else
			{
				if (statusCode == 401 && preemptiveAuthEnabled)
				{
					final HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						// Do not need the rest
						entity.consumeContent();
					}
					// authentication failed - do not try again
					return false;
				}

			}

			// check redirect status codes
			if (statusCode == 301 || statusCode == 302 || statusCode == 307)
			{
				if (redirectsLeft-- <= 0)
				{
					throw new ClientProtocolException("too many redirects");
				}

				final String loc = response.getFirstHeader("Location").getValue();
				if (visitedRedirects.contains(loc))
				{
					throw new ClientProtocolException("redirect loop detected");
				}
				else
				{
					visitedRedirects.add(loc);
					final HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						// Do not need the rest
						entity.consumeContent();
					}
				}
				method.setURI(method.getURI().resolve(loc));
				Logger.verbose("org.dmfs.dav.Dav", "following redirect to " + method.getURI().toString());
				continue;
			}

			redirectsLeft = 5;
			visitedRedirects.clear();
			break;
		}

		return method.processResponse(response);
	}

	/**
	 * Discovers the principals of the current user. The given locations are tried in order, or the well-known paths if no locations are given. The principals
	 * found are also stored and can be retrieved by invoking {@link #getPrincipals()}.
	 * 
	 * @return A {@link Set} of principal URLs or <code>null</code> if no principal was found.
	 * @throws DavException
	 * @throws DavSyntaxException
	 */
	public final Set discoverPrincipals(final List proposedLocations) throws IOException, DavException, DavSyntaxException
	{
		Set principals = null;

		// sequence of well-known path to try
		List l = proposedLocations == null ? (List) Arrays.asList(WELL_KNOWN_PATHS) : proposedLocations;
		for (Iterator it = l.iterator(); it.hasNext();)
		{
			final String path = (String) it.next();

			try
			{
				final PropFindMethod method = new PropFindMethod(baseUri.resolve(path));

				Logger.verbose("org.dmfs.dav.Dav", "get principal " + path);

				method.setDepth(0);
				final CurrentUserPrincipalProperty currentUserPrincipal = (CurrentUserPrincipalProperty) org.dmfs.dav.parser.DavProperty.createProperty(
						CurrentUserPrincipalProperty.propertyName(), "DAV:");
				method.addProperty(currentUserPrincipal);
				principals = new HashSet();

				// parse the current-user-principal property
				method.setPropertyFilter(new PrincipalCollector(this, principals));

				if (execute(method))
				{
					if (currentUserPrincipal.isUnauthenticated())
					{
						Logger.info("org.dmfs.dav.Dav", "got 'unauthenticated' response, trying preemptive authentication");
						enablePreemptiveAuth();
						if (!execute(method))
						{
							if (!currentUserPrincipal.isUnauthenticated())
								principals = null;
						}
					}
				}
				else
				{
					Logger.verbose("org.dmfs.dav.Dav", "could not locate current user principal at " + path);
					principals = null;
				}
			}
			catch (final NoHttpResponseException e)
			{
				principals = null;
			}
			if (principals != null && principals.size() > 0)
			{
				this.principals.clear();
				this.principals.addAll(principals);

				return principals;
			}

		}

		return null;
	}

	/**
	 * Sets the socket timeout.
	 * 
	 * 
	 * @param timeout
	 *            the new socket timeout in seconds.
	 */
	public final void setSocketTimeout(final int timeout)
	{
		if (timeout <= 0 || timeout >= 10000)
		{
			Logger.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + timeout);
		}
		else
		{
			HttpConnectionParams.setSoTimeout(params, timeout * 1000);
		}
	}

	/**
	 * Retrieves the current user.
	 * 
	 * @return The current user or <code>null</code> if the current user is unknown.
	 */
	public String getCurrentUser()
	{
		return currentUser;
	}

	public boolean supports(String privilege) throws IOException, DavException, DavSyntaxException
	{
		final String rootPath = baseUri.resolve("").toString();
		if (optionsCache.containsKey(rootPath))
		{

			return ((Set) optionsCache.get(rootPath)).contains(privilege);
		}
		else
		{
			final PropFindMethod propFind = new PropFindMethod(rootPath);
			propFind.setDepth(0);
			final CurrentUserPrivilegeSetProperty privilegeSet = (CurrentUserPrivilegeSetProperty) DavProperty
					.create(CurrentUserPrivilegeSetProperty.getName());
			propFind.addProperty(privilegeSet);

			if (execute(propFind))
			{
				Set privileges = privilegeSet.getPrivileges();
				optionsCache.put(rootPath, privileges);
				return privileges.contains(privilege);
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Sets the given user-agent string.
	 * 
	 * @param ua
	 */
	public final void setUserAgent(final String ua)
	{
		HttpProtocolParams.setUserAgent(httpClient.getParams(), ua);

	}

	/**
	 * Queries a property of a DAV resource.
	 * 
	 * @param uri
	 *            The URL of the resource as an absolute or relative URI-reference
	 * @return The href of the property or <code>null</code> if the request failed.
	 */
	public final String getResourceProperty(final String uri) throws IOException, DavException, DavSyntaxException
	{
		final PropFindMethod find = new PropFindMethod(baseUri.resolve(uri));
		MountpointTargetUrlProperty prop = new MountpointTargetUrlProperty();
		find.setDepth(0);
		find.addProperty(prop);
		if (execute(find))
		{
			return prop.getHref();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get the certificate of this server, regardless whether or not it was accepted.
	 * 
	 * @param path
	 *            The path or URI of the resource, relative to the URL of the DAV client.
	 * @return The {@link X509Certificate} of the server or <code>null</code> if there is no such certificate.
	 */
	public final X509Certificate getServerCertificate(String path)
	{
		if (certificateStore.getLastServerCertificate() != null)
		{
			// we already got a server certificate
			return certificateStore.getLastServerCertificate();
		}
		else
		{
			// trigger a connection
			final OptionsMethod optionsMethod = new OptionsMethod(baseUri.resolve(path));
			try
			{
				execute(optionsMethod);
			}
			catch (final ClientProtocolException e)
			{
				// this could be a redirect loop error
			}
			catch (final DavException e)
			{
				// ignore
			}
			catch (final DavSyntaxException e)
			{
				// ignore
			}
			catch (final IOException e)
			{
				// ignore
			}

			return certificateStore.getLastServerCertificate();
		}

	}

	/**
	 * Download the document at the given URI.
	 * 
	 * @param uri
	 *            The URI as an absolute or relative URI-reference.
	 * @return The contents of the document as a byte array.
	 * @throws IOException
	 */
	public final byte[] downloadBytes(String uri) throws IOException, DavException, DavSyntaxException
	{
		GetMethod get = new GetMethod(baseUri.resolve(uri).toString());
		if (execute(get))
		{
			HttpEntity entity = get.getEntity();
			if (entity != null)
			{
				InputStream in = entity.getContent();
				try
				{
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[16384];
					int l;
					while ((l = in.read(buffer, 0, buffer.length)) != -1)
					{
						data.write(buffer, 0, l);
					}
					data.flush();
					return data.toByteArray();
				}
				finally
				{
					in.close();
				}
			}
		}
		else if (get.getEntity() != null)
		{
			// release the connection for the next request
			get.getEntity().consumeContent();
		}
		return null;

	}

	/**
	 * Set this client in read-only mode.
	 */
	public final void setReadOnly()
	{
		writable = false;
	}

	/**
	 * Get the authentication scheme used by the last response
	 * 
	 * @return An authentication scheme name or <code>null</code> if the last response did not contain authentication information.
	 */
	public final String getAuthScheme()
	{
		final AuthState authState = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
		if (authState != null)
		{
			final AuthScheme authScheme = authState.getAuthScheme();
			if (authScheme != null)
			{
				return authScheme.getSchemeName();
			}
		}

		return null;
	}

	/**
	 * Get the URIs of the user principals discovered by {@link #discoverPrincipals(List)}.
	 * 
	 * @return A {@link List} if primary principals.
	 */
	public final List getPrincipals()
	{
		return principals;
	}

	public final String getDisplayName() throws IOException, DavException, DavSyntaxException
	{
		final PropFindMethod propFind = new PropFindMethod(baseUri);
		UnknownProperty displayName = new UnknownProperty("displayname");
		propFind.setDepth(0);
		propFind.addProperty(displayName);

		if (execute(propFind))
		{
			return displayName.getText();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Enable preemptive authentication. Once enabled it stays on.
	 */
	public final void enablePreemptiveAuth()
	{
		if (!preemptiveAuthEnabled)
		{
			// make sure all requests use basic authentication by default.
			httpClient.addRequestInterceptor(preemptiveAuthInterceptor, 0); // add at the beginning of the chain
			this.preemptiveAuthEnabled = true;
		}
	}

	public final void shutdown()
	{
		httpClient.getConnectionManager().shutdown();
	}
}
