package org.dmfs.caldav.authenticator;

/**
 * Handler callback that passes the owning discovery thread's activity to
 * AuthenticatorActivity.handleUnauthorized.
 */
final class ActivityUpdateRunnable implements Runnable
{
	final CalendarDiscoveryThread owner;


	ActivityUpdateRunnable(CalendarDiscoveryThread calendarDiscoveryThread)
	{
		owner = calendarDiscoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.handleUnauthorized(owner.activity);
	}
}
