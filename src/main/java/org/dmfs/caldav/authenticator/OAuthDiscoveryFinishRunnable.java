/*
 * Posted to the activity handler by OAuthDiscoveryThread once usable calendars are found; it opens
 * the activity's calendar selection.
 */
package org.dmfs.caldav.authenticator;

final class OAuthDiscoveryFinishRunnable implements Runnable
{
	final OAuthDiscoveryThread owner;


	OAuthDiscoveryFinishRunnable(OAuthDiscoveryThread oAuthDiscoveryThread)
	{
		owner = oAuthDiscoveryThread;
	}


	@Override
	public final void run()
	{
		owner.activity.showCalendarSelection();
	}
}
