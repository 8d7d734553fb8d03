package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and reports no address books through onMalformedUrl, same as a
 * rejected server.
 */
final class OAuthNoAddressbooksRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthNoAddressbooksRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onMalformedUrl(thread.activity);
	}
}
