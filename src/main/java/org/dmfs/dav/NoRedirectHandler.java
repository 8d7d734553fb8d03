/*
 * Redirect handler that stops the HTTP client from following redirects itself. DavClient.execute
 * handles 301, 302 and 307 responses instead, counting them and detecting loops.
 */
package org.dmfs.dav;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

final class NoRedirectHandler implements RedirectHandler
{

	final DavClient davClient;

	NoRedirectHandler(final DavClient client)
	{
		davClient = client;
	}

	@Override
	public boolean isRedirectRequested(final HttpResponse response, final HttpContext context)
	{
		// Returning false passes every redirect response back to the caller.
		return false;
	}


	@Override
	public URI getLocationURI(final HttpResponse response, final HttpContext context)
	{
		return null;
	}

}
