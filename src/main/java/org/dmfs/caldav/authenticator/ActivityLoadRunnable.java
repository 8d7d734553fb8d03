package org.dmfs.caldav.authenticator;

/**
 * Handler callback that passes the owning discovery thread's activity to
 * AuthenticatorActivity.showConnectionErrorDialog.
 */
final class ActivityLoadRunnable implements Runnable
{
	final CalendarDiscoveryThread owner;


	ActivityLoadRunnable(CalendarDiscoveryThread calendarDiscoveryThread)
	{
		owner = calendarDiscoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionErrorDialog(owner.activity);
	}
}
