package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards a DavException to onUnauthorized.
 */
final class OAuthAddressbookDavErrorRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthAddressbookDavErrorRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onUnauthorized(thread.activity);
	}
}
