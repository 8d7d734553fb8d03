/*
 * Holds a discovery thread; when run, shows the unknown certificate dialog for that thread's
 * activity.
 */
package org.dmfs.caldav.authenticator;

final class OAuthShowErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread discoveryThread;


	OAuthShowErrorRunnable(OAuthDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showUnknownCertificateDialog(discoveryThread.activity);
	}

}
