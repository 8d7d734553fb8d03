/*
 * Collects int ids in one class. Three are literal values, and the rest alias entries of the
 * generated R class.
 */
package org.dmfs.caldav.lib;

/**
 * Holds int constants only; callers refer to them by name.
 */
public final class ViewIds
{
	public static final int ViewId7f060001 = 2131099649;
	public static final int ViewId7f060003 = 2131099651;
	public static final int ViewId7f060002 = 2131099650;
	/**
	 * From here on, each constant equals an R.id entry, so it follows the generated id.
	 */
	public static final int message = R.id.message;
	public static final int url = R.id.url;
	public static final int use_ssl = R.id.use_ssl;
	public static final int username = R.id.username;
	public static final int password = R.id.password;
	public static final int description = R.id.description;
	public static final int login_prompt = R.id.login_prompt;
	public static final int url_label = R.id.url_label;
	public static final int sign_up = R.id.sign_up;
	public static final int menu_setup_options = R.id.setup_options;
	public static final int account_name = R.id.account_name;
	public static final int read_write = R.id.read_write;
	public static final int read_only_info = R.id.read_only_info;
	public static final int calendarList = R.id.calendarList;
	/**
	 * These last three alias boolean resources, not view ids, despite the class name.
	 */
	public static final int add_apple_default_alarm = R.bool.add_apple_default_alarm;
	public static final int sync_everything_regular_default = R.bool.sync_everything_regular_default;
	public static final int sync_everything_long_term_default = R.bool.sync_everything_long_term_default;
}
