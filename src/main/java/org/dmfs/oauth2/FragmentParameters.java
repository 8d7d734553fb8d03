package org.dmfs.oauth2;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse the fragment part of an URI as HTTP GET parameters.
 */
public final class FragmentParameters
{
	private final Map<String, String> params = new HashMap<String, String>();


	/**
	 * Create a new set of parameters.
	 * 
	 * @param uri
	 *            The uri to parse.
	 */
	public FragmentParameters(URI uri)
	{
		this(uri.getFragment());
	}


	/**
	 * Create a new set of parameters.
	 * 
	 * @param fragment
	 *            The fragment part of an URI.
	 */
	private FragmentParameters(String fragment)
	{
		// A URI without a fragment yields an empty set, so every lookup returns null.
		if (fragment == null)
		{
			return;
		}

		// For example, "scope=a%20b&flag" maps scope to "a b" and flag to null. If a key appears
		// twice, the later value overwrites the earlier one.
		String[] pairs = fragment.split("&");
		for (String pair : pairs)
		{
			try
			{
				// Only the first '=' splits the pair, so "a=b=c" maps a to "b=c".
				final int separatorIndex = pair.indexOf("=");
				if (separatorIndex >= 0)
				{
					String key = URLDecoder.decode(pair.substring(0, separatorIndex), "UTF-8");
					String value = URLDecoder.decode(pair.substring(separatorIndex + 1), "UTF-8");
					params.put(key, value);
				}
				else
				{
					params.put(URLDecoder.decode(pair, "UTF-8"), null);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is expected to be supported everywhere
				e.printStackTrace();
			}
		}
	}


	/**
	 * Get the value of the named parameter.
	 * 
	 * @param name
	 *            The parameter's name.
	 * @return The value of the parameter or <code>null</code> if there's no such parameter or it has no value.
	 */
	public final String getParameter(String name)
	{
		return params.get(name);
	}

}
