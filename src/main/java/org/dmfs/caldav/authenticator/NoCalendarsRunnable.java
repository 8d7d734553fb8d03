/*
 * Posted when discovery returned a null or empty calendar map; shows the no-calendars dialog for
 * the discovery thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class NoCalendarsRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	NoCalendarsRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		// no calendars found. show message
		AuthenticatorActivity.showNoCalendarsDialog(discoveryThread.activity);
	}
}
