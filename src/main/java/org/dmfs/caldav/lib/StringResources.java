/*
 * Gives the account preference screen its string resource ids: the screen title, the user agent
 * and the default values of the settings, all kept as string resources.
 */
package org.dmfs.caldav.lib;

/**
 * The string resource ids of the account preferences.
 */
public final class StringResources
{
	public final static int accountPreferencesTitle = R.string.account_preferences_title;
	public final static int defaultHonourBackgroundData = R.string.default_honour_background_data;
	/**
	 * The long-term sync interval and ranges are a second set of defaults next to the regular ones
	 * below, and Strings points at the same three resources.
	 */
	public final static int defaultLongTermSyncInterval = R.string.default_long_term_sync_interval;
	public final static int defaultLongTermSyncRangeFuture = R.string.default_long_term_sync_range_future;
	public final static int defaultLongTermSyncRangePast = R.string.default_long_term_sync_range_past;
	public final static int defaultSocketTimeout = R.string.default_socket_timeout;
	public final static int defaultSyncInterval = R.string.default_sync_interval;
	public final static int defaultSyncRangeFuture = R.string.default_sync_range_future;
	public final static int defaultSyncRangePast = R.string.default_sync_range_past;
	public final static int userAgent = R.string.user_agent;
}
