package org.dmfs.android.anydav;

/**
 * Lets the user pick the calendars once both discoveries are done.
 */
final class SelectCalendarsRunnable implements Runnable
{
	final AuthenticatorActivity activity;


	SelectCalendarsRunnable(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{
		activity.selectCalendars();
	}
}
