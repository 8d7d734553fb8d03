/*
 * Posted by the principal check thread on a DavException; calls onUnauthorized for the activity on
 * the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class PrincipalDavErrorRunnable implements Runnable
{

	final PrincipalCheckThread checkThread;


	PrincipalDavErrorRunnable(PrincipalCheckThread checkThread)
	{
		this.checkThread = checkThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onUnauthorized(checkThread.activity);
	}
}
