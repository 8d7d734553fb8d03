/*
 * Immutable carrier from doInBackground to onPostExecute: the host name, its address or null on
 * failure, and the producing task.
 */
package org.dmfs.android.authenticator;

import java.net.InetAddress;

final class LookupResult
{
	final DnsLookupTask task;
	public final String hostName;
	public final InetAddress address;


	public LookupResult(DnsLookupTask task, String hostName, InetAddress address)
	{
		this.task = task;
		this.hostName = hostName;
		this.address = address;
	}

}
