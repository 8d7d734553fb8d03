/*
 * Posted when at least one calendar passed the component filter; shows the calendar selection for
 * the discovery thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class CalendarListRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	CalendarListRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		discoveryThread.activity.showCalendarSelection();
	}
}
