/*
 * Posted after an SSLException during discovery, once the server certificate has been stored;
 * hands control to onUntrustedCertificate on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class DiscoverySslErrorRunnable implements Runnable
{

	final AddressbookDiscoveryThread discoveryThread;


	DiscoverySslErrorRunnable(AddressbookDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onUntrustedCertificate(discoveryThread.activity);
	}
}
