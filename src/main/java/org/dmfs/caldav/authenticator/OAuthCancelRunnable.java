/*
 * Holds a discovery thread; when run, ends the OAuth login through finishLoginBadCredentials on
 * that thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class OAuthCancelRunnable implements Runnable
{
	final OAuthDiscoveryThread discoveryThread;


	OAuthCancelRunnable(OAuthDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishLoginBadCredentials(discoveryThread.activity);
	}

}
