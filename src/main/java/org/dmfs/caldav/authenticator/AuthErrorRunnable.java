/*
 * Posted by the discovery thread after a ClientProtocolException; shows the connection error
 * dialog for that thread's activity when run.
 */
package org.dmfs.caldav.authenticator;

final class AuthErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	AuthErrorRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		// show error
		AuthenticatorActivity.showConnectionErrorDialog(discoveryThread.activity);
	}
}
