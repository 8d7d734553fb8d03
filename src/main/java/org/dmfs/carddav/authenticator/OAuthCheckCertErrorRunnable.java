package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards a DavException to onDavError.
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
		OAuthAuthenticatorActivity.onDavError(thread.activity);
	}
}
