/*
 * Posted when the server is not detected as DAV or not acceptable; calls onCheckFailed on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class PrincipalFailedRunnable implements Runnable
{

	final PrincipalCheckThread checkThread;


	PrincipalFailedRunnable(PrincipalCheckThread checkThread)
	{
		this.checkThread = checkThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onCheckFailed(checkThread.activity);
	}
}
