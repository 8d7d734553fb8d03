/*
 * Posted when the activity rejects the configured client before any calendar is fetched; shows the
 * no-calendars dialog.
 */
package org.dmfs.caldav.authenticator;

final class DiscoveryRetryRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	DiscoveryRetryRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showNoCalendarsDialog(discoveryThread.activity);
	}
}
