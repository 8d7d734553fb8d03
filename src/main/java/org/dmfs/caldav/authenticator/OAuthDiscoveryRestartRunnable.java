package org.dmfs.caldav.authenticator;

/**
 * Handler callback that passes the discovery thread's activity to
 * OAuthAuthenticatorActivity.access$1700.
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
		OAuthAuthenticatorActivity.access$1700(owner.activity);
	}
}
