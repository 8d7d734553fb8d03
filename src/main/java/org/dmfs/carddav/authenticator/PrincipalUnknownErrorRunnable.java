package org.dmfs.carddav.authenticator;

/**
 * Posted for any other exception and shown as a failed check.
 */
final class PrincipalUnknownErrorRunnable implements Runnable
{

	final PrincipalCheckThread checkThread;


	PrincipalUnknownErrorRunnable(PrincipalCheckThread checkThread)
	{
		this.checkThread = checkThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onCheckException(checkThread.activity);
	}
}
