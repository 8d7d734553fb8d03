package org.dmfs.carddav.authenticator;

/**
 * Posted for ClientProtocolException and shown as a failed check.
 */
final class PrincipalNetworkErrorRunnable implements Runnable
{

	final PrincipalCheckThread checkThread;


	PrincipalNetworkErrorRunnable(PrincipalCheckThread checkThread)
	{
		this.checkThread = checkThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onCheckException(checkThread.activity);
	}
}
