/*
 * Resolves an HTTP proxy into an HttpHost, either from a "host:port" string or from the system
 * http_proxy setting. The setting is read from the settings table for the running SDK level:
 * System, Secure or Global. A missing or empty value gives null, and a malformed one throws
 * IllegalArgumentException.
 */
package org.dmfs.dav;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.apache.http.HttpHost;

/**
 * A static class that provides a method to lookup the proxy settings.
 * 
 */

public final class ProxyLookup
{
	public static HttpHost getProxy(Context context)
	{
		String proxyString;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE)
		{
			proxyString = Settings.System.getString(context.getContentResolver(), "http_proxy");
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			proxyString = Settings.Secure.getString(context.getContentResolver(), "http_proxy");
		}
		else
		{
			proxyString = Settings.Global.getString(context.getContentResolver(), "http_proxy");
		}

		return parseProxy(proxyString);
	}


	public static HttpHost getProxy(Context context, String proxyString)
	{
		// Only null falls back to the system setting; an empty string goes to parseProxy and gives
		// null.
		if (proxyString == null)
		{
			return getProxy(context);
		}
		else
		{
			return parseProxy(proxyString);
		}
	}


	private static HttpHost parseProxy(String proxyAddr)
	{
		if (proxyAddr != null && proxyAddr.length() != 0)
		{
			// The string is split at the first colon: "proxy:8080" gives host "proxy" and port
			// 8080, while "proxy:abc" fails on the port.
			int sepPos = proxyAddr.indexOf(':');
			if (sepPos < 0)
			{
				throw new IllegalArgumentException("invalid proxy string (missing port): '" + proxyAddr + "'");
			}
			try
			{
				return new HttpHost(proxyAddr.substring(0, sepPos), Integer.parseInt(proxyAddr.substring(sepPos + 1)));
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("invalid proxy string (invalid port): '" + proxyAddr + "'");
			}
		}
		else
		{
			return null;
		}
	}

}
