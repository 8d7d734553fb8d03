package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.HttpHost;
import org.dmfs.dav.ProxyLookup;
import org.dmfs.log.Logger;

/**
 * Utility class that returns the proxy setting for a CardDAV account.
 * 
 */
public final class ProxySettings
{
	/**
	 * The explicitly disabled proxy setting.
	 */
	public final static String NO_PROXY = "no_proxy";

	/**
	 * The setting for an explicitly defined proxy. In this case the proxy host address is used as host name.
	 */
	public final static String CUSTOM_PROXY = "custom_http_proxy";

	/**
	 * Name of the userdata entry that defines the proxy type.
	 */
	public final static String PROXY_TYPE = "proxy_type";

	/**
	 * Name of the userdata entry that holds the proxy address for the {@value #CUSTOM_PROXY} proxy type.
	 */
	public final static String CUSTOM_PROXY_ADDRESS = "http_proxy_host";


	/**
	 * Retrieves the proxy to use for the given account.
	 * 
	 * @param context
	 *            A context.
	 * @param account
	 *            The account for which the proxy should be looked up.
	 * @return The {@link HttpHost} of the proxy to use or <code>null</code> if no proxy should be used.
	 */
	public static HttpHost getProxy(Context context, Account account)
	{
		AccountManager am = AccountManager.get(context);
		String proxy_type = am.getUserData(account, PROXY_TYPE);

		// A missing proxy_type entry is treated the same as an explicit NO_PROXY.
		if (proxy_type == null || NO_PROXY.equals(proxy_type))
		{
			return null;
		}
		else
		{
			try
			{
				// Any proxy type other than the two handled here falls through to the final null
				// return, meaning no proxy.
				if ("system_http_proxy".equals(proxy_type))
				{
					// use default proxy
					return ProxyLookup.getProxy(context);
				}
				else if (CUSTOM_PROXY.equals(proxy_type))
				{
					// use explicitly defined proxy
					return ProxyLookup.getProxy(context, am.getUserData(account, CUSTOM_PROXY_ADDRESS));
				}
			}
			catch (IllegalArgumentException e)
			{
				// A bad proxy setting is logged and results in a direct connection instead of an
				// exception for the caller.
				Logger.warn("org.dmfs.settings", "can't determine proxy address", e);
			}
		}
		return null;
	}
}
