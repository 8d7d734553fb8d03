package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards a DavException to onDavError.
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
		OAuthAuthenticatorActivity.onDavError(thread.activity);
	}
}
