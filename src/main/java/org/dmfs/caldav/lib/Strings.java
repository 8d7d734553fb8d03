/*
 * Collects the string resource ids the calendar account setup shows: button labels, error and
 * certificate messages, sync options and the defaults of a new account. The field names are the
 * keys the setup code uses, and the resource names behind them often differ, e.g. next_button is
 * R.string.next.
 */
package org.dmfs.caldav.lib;

/**
 * The string resource ids of the OAuth setup.
 */
public final class Strings
{
	public final static int account_added = R.string.account_created;
	public final static int account_domain = R.string.account_name_domain;
	public final static int back_button = R.string.back;
	public final static int bad_credentials_message = R.string.error_bad_credentials;
	public final static int calendar_sync_enabled = R.string.enable_long_term_sync;
	/**
	 * The three certificate labels take the lines of the certificate error message in the order
	 * subject, issuer, fingerprint, from line1 to line3.
	 */
	public final static int cert_fingerprint_label = R.string.certificate_error_message_line3;
	public final static int cert_issuer_label = R.string.certificate_error_message_line2;
	public final static int cert_subject_label = R.string.certificate_error_message_line1;
	public final static int default_convergence_workaround = R.string.default_convergence_workaround;
	/**
	 * These long-term defaults are the same resources StringResources exposes, so both classes
	 * read the same values.
	 */
	public final static int default_long_term_sync_interval = R.string.default_long_term_sync_interval;
	public final static int default_long_term_sync_range_future = R.string.default_long_term_sync_range_future;
	public final static int default_long_term_sync_range_past = R.string.default_long_term_sync_range_past;
	public final static int default_preemptive_auth = R.string.default_preemptive_auth;
	public final static int default_sync_attendees = R.string.default_sync_attendees;
	public final static int default_sync_interval = R.string.default_sync_interval;
	public final static int default_sync_range_future = R.string.default_sync_range_future;
	public final static int default_sync_range_past = R.string.default_sync_range_past;
	public final static int error_title = R.string.error_title;
	public final static int finish_button = R.string.finish;
	/**
	 * incompatible_message is the text of the no-calendars error, while bad_credentials_message
	 * and unauthorized_message point at two different resources.
	 */
	public final static int incompatible_message = R.string.error_no_calendars;
	public final static int next_button = R.string.next;
	public final static int other_error_message = R.string.error_other;
	public final static int progress_message = R.string.discovering_calendars;
	public final static int select_all_calendars = R.string.select_all_calendars;
	public final static int select_calendars_title = R.string.select_calendars_title;
	public final static int server_filter = R.string.calendar_filter;
	public final static int sync_color_and_name = R.string.sync_color_and_name;
	public final static int tasks_sync_enabled = R.string.fruux_support_enabled;
	public final static int title_with_provider = R.string.title_with_provider;
	public final static int unauthorized_message = R.string.error_authentication;
	public final static int unknown_cert_message = R.string.certificate_error_message;
	public final static int unknown_cert_title = R.string.certificate_error_title;
	/**
	 * use_default_account_name shows the text of the skip_account_name_step resource.
	 */
	public final static int use_default_account_name = R.string.skip_account_name_step;
}
