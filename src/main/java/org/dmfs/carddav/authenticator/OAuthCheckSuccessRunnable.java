package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards success to onLoginSucceeded.
 */
final class OAuthCheckSuccessRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;


	OAuthCheckSuccessRunnable(OAuthDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onLoginSucceeded(thread.activity);
	}
}
