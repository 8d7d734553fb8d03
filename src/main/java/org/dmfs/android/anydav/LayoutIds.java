package org.dmfs.android.anydav;

import org.dmfs.caldav.lib.R;


/**
 * The layout of the combined setup: the one of the CalDAV setup, which holds all the views it uses.
 */
public final class LayoutIds
{
	public final static int layoutId = R.layout.new_account;
}
