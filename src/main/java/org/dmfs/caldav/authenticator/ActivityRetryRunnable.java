package org.dmfs.caldav.authenticator;

/**
 * Handler callback that passes the owning discovery thread's activity to
 * AuthenticatorActivity.showCertificateDialog.
 */
final class ActivityRetryRunnable implements Runnable
{
	final CalendarDiscoveryThread owner;


	ActivityRetryRunnable(CalendarDiscoveryThread calendarDiscoveryThread)
	{
		owner = calendarDiscoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(owner.activity);
	}
}
