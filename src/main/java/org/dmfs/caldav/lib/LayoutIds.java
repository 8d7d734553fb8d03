package org.dmfs.caldav.lib;

/**
 * Holds int constants only; callers refer to them by name.
 */
public final class LayoutIds
{
	public static final int LayoutId7f03000a = 2130903050;
	public static final int LayoutId7f030012 = 2130903058;
	public static final int LayoutId7f030019 = 2130903065;
	public static final int new_account = R.layout.new_account;
	public static final int get_account_name = R.layout.get_account_name;
	public static final int editCalendars = R.layout.calendar_list;
}
