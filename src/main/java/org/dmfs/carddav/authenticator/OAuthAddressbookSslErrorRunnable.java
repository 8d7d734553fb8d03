package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards an SSL failure to onCertificateInvalid.
 */
final class OAuthAddressbookSslErrorRunnable implements Runnable
{
	final OAuthAddressbookThread thread;


	OAuthAddressbookSslErrorRunnable(OAuthAddressbookThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onCertificateInvalid(thread.activity);
	}
}
