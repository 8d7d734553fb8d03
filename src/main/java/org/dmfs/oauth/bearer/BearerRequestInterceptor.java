package org.dmfs.oauth.bearer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * A {@link HttpRequestInterceptor} that adds an OAuth 2.0 Bearer token to requests.
 * 
 */
public final class BearerRequestInterceptor implements HttpRequestInterceptor
{
	private final BearerAuthScheme authScheme;


	/**
	 * A {@link HttpRequestInterceptor} that adds an Authentication header for the given {@link BearerCredentials}.
	 * 
	 * @param credentials
	 *            A {@link BearerCredentials} instance which specifies the Bearer token to use in the request.
	 */
	public BearerRequestInterceptor(BearerCredentials credentials)
	{
		// Credentials are not checked here; null only fails later, on the first request.
		this.authScheme = new BearerAuthScheme(credentials);
	}


	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		// Adds the header to every request up front, without waiting for a server challenge.
		authScheme.addAuthorization(request);
	}
}
