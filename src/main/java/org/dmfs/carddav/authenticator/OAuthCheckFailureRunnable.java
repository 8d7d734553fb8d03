package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards a failed DAV check to onMalformedUrl.
 */
final class OAuthCheckFailureRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;


	OAuthCheckFailureRunnable(OAuthDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onMalformedUrl(thread.activity);
	}
}
