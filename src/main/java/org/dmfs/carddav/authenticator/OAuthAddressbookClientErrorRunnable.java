package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and reports a protocol error through onSocketError.
 */
final class OAuthAddressbookClientErrorRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthAddressbookClientErrorRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onSocketError(thread.activity);
	}
}
