package org.dmfs.aboutbox;

import org.dmfs.caldav.lib.R;


/**
 * Resource ids of the app-on-SD warning and the bug notification switch.
 */
public final class StringIds
{
	/**
	 * A bool resource: whether bug notifications are enabled by default.
	 */
	public final static int bugNotificationEnable = R.bool.bug_notification_enable;
	public final static int appOnSdWarningTicker = R.string.app_on_sd_warning_ticker;
	public final static int appOnSdWarningTitle = R.string.app_on_sd_warning_title;
	public final static int appOnSdWarningMessage = R.string.app_on_sd_warning_message;
}
