/*
 * Request interceptor, added by DavClient unless the host ends in secureserver.net, that asks
 * servers for gzip-compressed responses.
 */
package org.dmfs.dav;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class AcceptEncodingInterceptor implements HttpRequestInterceptor
{

	final DavClient davClient;

	AcceptEncodingInterceptor(final DavClient client)

	{
		davClient = client;
	}


	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		// An Accept-Encoding header that is already set is left alone, and OPTIONS, HEAD, DELETE
		// and PUT requests are skipped.
		if (!request.containsHeader("Accept-Encoding") && !DavClient.NO_GZIP_METHODS.contains(request.getRequestLine().getMethod()))
		{
			request.addHeader("Accept-Encoding", "gzip");
		}

	}

}
