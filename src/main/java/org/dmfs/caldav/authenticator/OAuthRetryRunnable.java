/*
 * When run, passes the activity of the stored discovery thread to
 * OAuthAuthenticatorActivity.finishLoginIncompatible.
 */
package org.dmfs.caldav.authenticator;

final class OAuthRetryRunnable implements Runnable
{
	final OAuthDiscoveryThread discoveryThread;


	OAuthRetryRunnable(OAuthDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishLoginIncompatible(discoveryThread.activity);
	}

}
