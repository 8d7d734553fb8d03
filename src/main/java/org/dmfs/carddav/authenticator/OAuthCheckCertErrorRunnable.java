package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards a DavException to onUnauthorized.
 */
final class OAuthCheckCertErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;


	OAuthCheckCertErrorRunnable(OAuthDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onUnauthorized(thread.activity);
	}
}
