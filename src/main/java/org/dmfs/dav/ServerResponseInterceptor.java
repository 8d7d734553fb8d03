/*
 * Swaps a response's body for a GzipEntity wrapper when its Content-Encoding header lists gzip.
 * Responses without a body, or with any other encoding, pass unchanged.
 */
package org.dmfs.dav;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * {@link HttpResponseInterceptor} that unpacks gzip encoded responses, the counterpart of the {@link AcceptEncodingInterceptor}.
 */
final class ServerResponseInterceptor implements HttpResponseInterceptor
{
	final DavClient davClient;


	ServerResponseInterceptor(final DavClient client)
	{
		davClient = client;
	}


	@Override
	public void process(final HttpResponse response, final HttpContext context)
	{
		final HttpEntity entity = response.getEntity();
		if (entity == null)
		{
			return;
		}

		final Header encoding = entity.getContentEncoding();
		if (encoding != null)
		{
			// Element names are compared case-insensitively, and the first gzip element wraps the
			// entity once and ends the loop.
			for (HeaderElement element : encoding.getElements())
			{
				if (element.getName().equalsIgnoreCase("gzip"))
				{
					response.setEntity(new GzipEntity(entity));
					return;
				}
			}
		}
	}

}
