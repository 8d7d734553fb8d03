package org.dmfs.caldav.authenticator;

/**
 * Handler callback that passes the owning discovery thread's activity to
 * AuthenticatorActivity.access$3000.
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
		AuthenticatorActivity.access$3000(owner.activity);
	}
}
