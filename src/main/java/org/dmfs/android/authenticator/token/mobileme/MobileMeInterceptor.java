/*
 * Sets the iCloud token header on each HTTP request the client sends, built from the dsid and auth
 * token of the shared MobileMeCredentials.
 */
package org.dmfs.android.authenticator.token.mobileme;

import android.util.Base64;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * An {@link HttpRequestInterceptor} that authorizes every request with the iCloud auth token of {@link MobileMeCredentials}.
 */
public final class MobileMeInterceptor implements HttpRequestInterceptor
{
	private final MobileMeCredentials credentials;


	public MobileMeInterceptor(MobileMeCredentials credentials)
	{
		this.credentials = credentials;
	}


	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		// For dsid 123 and token abc this gives "123:abc"; NO_WRAP keeps the Base64 on one line,
		// and setHeader replaces any earlier Authorization header instead of adding a second one.
		String token = credentials.authResult.dsId + ":" + credentials.authResult.authToken;
		request.setHeader("Authorization", "X-MobileMe-AuthToken " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
	}
}
