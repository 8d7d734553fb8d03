/*
 * Posted after an SSLException in the principal check, once the certificate is stored; hands
 * control to onUntrustedCertificate.
 */
package org.dmfs.carddav.authenticator;

final class PrincipalSslErrorRunnable implements Runnable
{

	final PrincipalCheckThread checkThread;


	PrincipalSslErrorRunnable(PrincipalCheckThread checkThread)
	{
		this.checkThread = checkThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onUntrustedCertificate(checkThread.activity);
	}
}
