package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and reports any other exception through onSocketError.
 */
final class OAuthAddressbookGenericErrorRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthAddressbookGenericErrorRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onSocketError(thread.activity);
	}
}
