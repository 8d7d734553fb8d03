/*
 * Posted by the discovery thread when the server is not acceptable; it calls onCheckFailed on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryFailedRunnable implements Runnable
{

	final AddressbookDiscoveryThread discoveryThread;


	DiscoveryFailedRunnable(AddressbookDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onCheckFailed(discoveryThread.activity);
	}
}
