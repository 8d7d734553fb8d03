package org.dmfs.android.anydav;

import org.dmfs.caldav.lib.R;


/**
 * The options menu of the combined setup.
 */
public final class MenuIds
{
	public final static int menuId = R.menu.authenticator_options;
}
