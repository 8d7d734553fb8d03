package org.dmfs.carddav.authenticator;

/**
 * Runs on the activity's handler and forwards an SSL failure to onCertificateInvalid.
 */
final class OAuthCheckSslErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;


	OAuthCheckSslErrorRunnable(OAuthDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.onCertificateInvalid(thread.activity);
	}
}
