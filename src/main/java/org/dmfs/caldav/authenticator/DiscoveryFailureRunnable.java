/*
 * Posted when calendars were found but the component filter removed every one; shows the
 * no-calendars dialog for the activity.
 */
package org.dmfs.caldav.authenticator;

final class DiscoveryFailureRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	DiscoveryFailureRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		// no usable calendar found. show message
		AuthenticatorActivity.showNoCalendarsDialog(discoveryThread.activity);
	}
}
