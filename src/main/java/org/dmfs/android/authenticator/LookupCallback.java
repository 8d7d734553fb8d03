package org.dmfs.android.authenticator;

import java.net.InetAddress;

/**
 * Callback for the DnsLookupTask.
 * 
 */
public interface LookupCallback
{
	/**
	 * Called when the DnsLookupTask has finished.
	 * 
	 * @param hostName
	 *            The hostname.
	 * @param address
	 *            The {@link InetAddress} or null if looking up the host failed.
	 */
	abstract public void onHostResolved(String hostName, InetAddress address);
}
