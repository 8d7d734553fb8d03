/*
 * When run, ends the OAuth login by calling finishLoginUnauthorized with the stored discovery
 * thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class OAuthFinishRunnable implements Runnable
{
	final OAuthDiscoveryThread discoveryThread;


	OAuthFinishRunnable(OAuthDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishLoginUnauthorized(discoveryThread.activity);
	}

}
