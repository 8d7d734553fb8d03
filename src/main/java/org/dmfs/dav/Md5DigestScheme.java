package org.dmfs.dav;

import org.apache.http.impl.auth.DigestScheme;

/**
 * A {@link DigestScheme} that returns the algorithm "MD5" in upper case.
 */
public final class Md5DigestScheme extends DigestScheme
{
	@Override
	public String getParameter(String name)
	{
		String param = super.getParameter(name);

		// Any casing of "md5" becomes "MD5". Other parameters, and a null value, pass through
		// unchanged.
		if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(param))
		{
			// always use uppercase MD5
			return "MD5";
		}
		// just return unchanged otherwise
		return param;

	}
}
