/*
 * Gives the combined setup one class of named string resource ids. Each field copies its value
 * from the library R class when Strings is first loaded, so renaming a resource means changing the
 * matching line here. Resources with the anydav prefix belong to this setup, carddav ones to the
 * CardDAV setup, and the rest carry no setup prefix.
 */
package org.dmfs.android.anydav;

import org.dmfs.caldav.lib.R;


/**
 * The string resource ids of the combined setup. Texts and defaults it shares with the CalDAV and the CardDAV setup point at their resources; flags and
 * defaults are strings, too.
 */
public final class Strings
{
	/**
	 * The account-added message reuses the CardDAV setup's resource.
	 */
	public final static int ACCOUNT_ADDED = R.string.carddav_account_added;
	public final static int APP_NAME = R.string.app_name;
	public final static int BACK = R.string.back;
	public final static int CERTIFICATE_FINGERPRINT = R.string.carddav_certificate_fingerprint;
	public final static int CERTIFICATE_ISSUER = R.string.carddav_certificate_issuer;
	public final static int CERTIFICATE_MESSAGE = R.string.carddav_certificate_message;
	public final static int CERTIFICATE_SUBJECT = R.string.carddav_certificate_subject;
	public final static int CERTIFICATE_TITLE = R.string.carddav_certificate_title;
	public final static int CONVERGENCE_WORKAROUND = R.string.default_convergence_workaround;
	/**
	 * DONE reads the resource named finish, not one named done.
	 */
	public final static int DONE = R.string.finish;
	public final static int ERROR_CONNECTION = R.string.error_connection;
	public final static int ERROR_DISCOVERY = R.string.anydav_error_discovery;
	public final static int ERROR_INVALID_URL = R.string.invalid_url;
	public final static int ERROR_TITLE = R.string.error_title;
	/**
	 * ERROR_UNAUTHORIZED reads the resource named error_authentication.
	 */
	public final static int ERROR_UNAUTHORIZED = R.string.error_authentication;
	/**
	 * Group type and, further down, socket timeout take the CardDAV setup's defaults, while the
	 * other defaults read unprefixed default_ resources.
	 */
	public final static int GROUP_TYPE = R.string.carddav_default_group_type;
	public final static int LOGIN_HEADER = R.string.login_prompt_text;
	public final static int LONG_TERM_SYNC_INTERVAL = R.string.default_long_term_sync_interval;
	public final static int LONG_TERM_SYNC_RANGE_FUTURE = R.string.default_long_term_sync_range_future;
	public final static int LONG_TERM_SYNC_RANGE_PAST = R.string.default_long_term_sync_range_past;
	public final static int NEXT = R.string.next;
	public final static int NEXT_STEPS_MESSAGE = R.string.carddav_next_steps_message;
	public final static int NEXT_STEPS_TITLE = R.string.next_steps_title;
	public final static int PREEMPTIVE_AUTH = R.string.default_preemptive_auth;
	public final static int PROGRESS_MESSAGE = R.string.anydav_progress_message;
	public final static int REQUIRED_HEADER = R.string.carddav_required_server_header;
	public final static int SELECT_ADDRESS_BOOK_TITLE = R.string.carddav_choose_address_book;
	public final static int SELECT_ALL_CALENDARS = R.string.select_all_calendars;
	public final static int SELECT_CALENDARS_TITLE = R.string.select_calendars_title;
	/**
	 * SHOW_NEXT and SKIP_CALENDAR_SELECTION also read anydav resources.
	 */
	public final static int SHOW_NEXT = R.string.anydav_show_next;
	public final static int SIGN_UP_TEXT = R.string.sign_up_link_format;
	public final static int SKIP_CALENDAR_SELECTION = R.string.anydav_skip_calendar_selection;
	public final static int SOCKET_TIMEOUT = R.string.carddav_default_socket_timeout;
	public final static int SYNC_ATTENDEES = R.string.default_sync_attendees;
	/**
	 * Unlike the neighbouring sync options, this field reads a resource without the default_
	 * prefix.
	 */
	public final static int SYNC_COLOR_AND_NAME = R.string.sync_color_and_name;
	/**
	 * SYNC_CONTACTS and SYNC_EVENTS read resources of this setup, with the anydav prefix.
	 */
	public final static int SYNC_CONTACTS = R.string.anydav_sync_contacts;
	public final static int SYNC_EVENTS = R.string.anydav_sync_events;
	public final static int SYNC_INTERVAL = R.string.default_sync_interval;
	public final static int SYNC_RANGE_FUTURE = R.string.default_sync_range_future;
	public final static int SYNC_RANGE_PAST = R.string.default_sync_range_past;
	public final static int TITLE_WITH_PROVIDER = R.string.title_with_provider;
	/**
	 * URL_HELP reads this setup's own help text rather than a shared one.
	 */
	public final static int URL_HELP = R.string.anydav_url_help;
}
