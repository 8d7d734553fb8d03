/*
 * Holds a discovery thread; when run, calls OAuthAuthenticatorActivity.finishLoginIncompatible
 * with that thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class OAuthResumeRunnable implements Runnable
{
	final OAuthDiscoveryThread discoveryThread;


	OAuthResumeRunnable(OAuthDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishLoginIncompatible(discoveryThread.activity);
	}

}
