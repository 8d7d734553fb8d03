package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and reports a rejected server through onMalformedUrl.
 */
final class OAuthAddressbookFailRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthAddressbookFailRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onMalformedUrl(thread.activity);
	}
}
