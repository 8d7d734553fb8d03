package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * A {@link AuthSchemeFactory} that creates {@link Md5DigestScheme} instances.
 */
public final class Md5DigestSchemeFactory implements AuthSchemeFactory
{

	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		// A fresh scheme is created for each call, and the parameters are not used.
		return new Md5DigestScheme();
	}
}
