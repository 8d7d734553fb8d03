/*
 * Posted by the discovery thread after a DavException; passes that thread's activity to
 * AuthenticatorActivity.handleUnauthorized.
 */
package org.dmfs.caldav.authenticator;

final class CertificateErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	CertificateErrorRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.handleUnauthorized(discoveryThread.activity);
	}
}
