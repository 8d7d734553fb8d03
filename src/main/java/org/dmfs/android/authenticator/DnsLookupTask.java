/*
 * Resolves one host name off the main thread and reports it to a LookupCallback on the main
 * thread, with its InetAddress or null when resolution fails; doInBackground wraps the outcome in
 * a LookupResult that onPostExecute unpacks.
 */
package org.dmfs.android.authenticator;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An {@link AsyncTask} that resolves a DNS name.
 * 
 */
public final class DnsLookupTask extends AsyncTask
{
	/**
	 * Held weakly so a pending lookup does not keep the callback alive; if it has been collected,
	 * the result is dropped.
	 */
	private final WeakReference callbackRef;


	public DnsLookupTask(LookupCallback callback)
	{
		super();
		callbackRef = new WeakReference(callback);
	}


	private LookupResult lookupHost(String... hosts)
	{
		// Only the first argument is resolved.
		String hostName = hosts[0];
		try
		{
			InetAddress address = InetAddress.getByName(hostName);
			return new LookupResult(this, hostName, address);
		}
		catch (UnknownHostException e)
		{
			return new LookupResult(this, hostName, null);
		}
	}


	@Override
	protected final Object doInBackground(Object... hosts)
	{
		return lookupHost((String[]) hosts);
	}


	@Override
	protected final void onPostExecute(Object result)
	{
		LookupResult hostLookupResult = (LookupResult) result;
		LookupCallback callback = (LookupCallback) callbackRef.get();
		if (callback != null)
		{
			callback.onHostResolved(hostLookupResult.hostName, hostLookupResult.address);
		}
	}
}
