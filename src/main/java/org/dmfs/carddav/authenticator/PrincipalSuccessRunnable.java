package org.dmfs.carddav.authenticator;

/**
 * Runs onLoginSucceeded on the handler thread after a successful check.
 */
final class PrincipalSuccessRunnable implements Runnable
{

	final PrincipalCheckThread checkThread;


	PrincipalSuccessRunnable(PrincipalCheckThread checkThread)
	{
		this.checkThread = checkThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onLoginSucceeded(checkThread.activity);
	}
}
