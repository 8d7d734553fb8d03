package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and reports a protocol error through onSocketError.
 */
final class OAuthCheckErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;


	OAuthCheckErrorRunnable(OAuthDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onSocketError(thread.activity);
	}
}
