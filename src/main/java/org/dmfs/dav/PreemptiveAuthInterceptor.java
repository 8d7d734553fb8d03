/*
 * Request interceptor that DavClient.enablePreemptiveAuth puts at the front of the chain. It lets
 * credentials go out with the first request instead of only after a 401 challenge.
 */
package org.dmfs.dav;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

final class PreemptiveAuthInterceptor implements HttpRequestInterceptor
{

	final DavClient davClient;


	PreemptiveAuthInterceptor(final DavClient client)

	{
		davClient = client;
	}

	@Override
	public void process(final HttpRequest request, final HttpContext context)
	{
		final AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		final CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		final HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

		// It acts only when no scheme is set yet, so a scheme already chosen from an earlier
		// challenge is kept.
		if (authState.getAuthScheme() == null)
		{
			// Credentials are looked up for the request's target host and port. If none are
			// stored, the request goes out without authentication.
			final AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
			final Credentials credentials = credentialsProvider.getCredentials(authScope);
			if (credentials != null)
			{

				// The Basic scheme lets the client send the credentials without waiting for a
				// challenge.
				authState.setAuthScheme(new BasicScheme());
				authState.setCredentials(credentials);
			}
		}
	}
}
