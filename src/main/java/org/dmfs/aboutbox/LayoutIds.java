package org.dmfs.aboutbox;

import org.dmfs.caldav.lib.R;


/**
 * Layout resource ids of the bug notification and the app-on-SD warning.
 */
public final class LayoutIds
{
	public final static int layoutId = R.layout.bug_notification;
	public final static int appOnSdWarning = R.layout.app_on_sd_warning;
}
