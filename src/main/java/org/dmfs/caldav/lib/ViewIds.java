package org.dmfs.caldav.lib;

/**
 * Holds fixed int constants only; callers refer to them by name.
 */
public final class ViewIds
{
	public static final int ViewId7f060001 = 2131099649;
	public static final int ViewId7f060003 = 2131099651;
	public static final int ViewId7f060002 = 2131099650;
}
