/*
 * Names four string resource ids of the bug report, copied from the library R class when
 * MessageIds is first loaded.
 */
package org.dmfs.aboutbox;

import org.dmfs.caldav.lib.R;


/**
 * String resource ids of the bug report.
 */
public final class MessageIds
{
	public final static int defaultMessageId = R.string.bug_notification_default_message;
	public final static int reportEmailId = R.string.bug_report_email;
	public final static int chooserTitleId = R.string.bug_report_chooser_title;
	public final static int sendFailedId = R.string.bug_report_send_failed;
}
