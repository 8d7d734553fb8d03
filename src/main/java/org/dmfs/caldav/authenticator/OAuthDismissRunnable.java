/*
 * When run, passes the stored discovery thread's activity to
 * OAuthAuthenticatorActivity.finishLoginBadCredentials to end the login.
 */
package org.dmfs.caldav.authenticator;

final class OAuthDismissRunnable implements Runnable
{
	final OAuthDiscoveryThread discoveryThread;


	OAuthDismissRunnable(OAuthDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishLoginBadCredentials(discoveryThread.activity);
	}

}
