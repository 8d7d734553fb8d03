package org.dmfs.aboutbox;

import org.dmfs.caldav.lib.R;


/**
 * View ids of the bug notification, the app-on-SD warning and the next steps layouts.
 */
public final class ViewIds
{
	public final static int messageView = R.id.messageView;
	public final static int titleView = R.id.titleView;
	public final static int sendButton = R.id.sendButton;
	public final static int signatureCheckBox = R.id.signatureCheckBox;
	public final static int message = R.id.message;
	public final static int doNotShowAgain = R.id.doNotShowAgain;
	public final static int stepsContainer = R.id.stepsContainer;
	public final static int divider = R.id.divider;
}
