package org.dmfs.caldav.authenticator;

/**
 * Handler callback that passes the discovery thread's activity to
 * OAuthAuthenticatorActivity.finishLoginIncompatible.
 */
final class OAuthDiscoveryRestartRunnable implements Runnable
{
	final OAuthDiscoveryThread owner;


	OAuthDiscoveryRestartRunnable(OAuthDiscoveryThread oAuthDiscoveryThread)
	{
		owner = oAuthDiscoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishLoginIncompatible(owner.activity);
	}
}
