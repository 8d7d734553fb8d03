/*
 * Runs one CalDAV sync pass for an account: it reads settings from the sync extras, the account's
 * user data and the app preferences, then syncs each selected calendar in the local event store
 * against its server collection. For each calendar, a fresh CalDavClient is configured and
 * authorized. The client's ctag or sync-token is compared with the stored one to skip unchanged
 * calendars. A SyncProcessor then merges the remote VCalendarSource with a local
 * CalendarEventSource. The public static flags are rewritten at the start of every run, so they
 * hold the settings of the most recent run in the process.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.listeners.IgnoredItemListener;
import org.dmfs.bugNotifications.NotificationBuilder;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.StringIds;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.calsync.VCalendarSource;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavAuthException;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.HttpStatusException;
import org.dmfs.entities.CalendarEventSource;
import org.dmfs.entities.CalendarEntity;
import org.dmfs.entities.EventStore;
import org.dmfs.sync.DataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.icalendar.AssetLoader;
import org.dmfs.sync.DavSyncAdapter;
import org.dmfs.sync.SyncMode;
import org.dmfs.sync.SyncProcessor;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.xml.ResourceException;

/**
 * A sync adapter to synchronize with calendar/task servers using the CalDAV protocol (extensions)
 */
public final class SyncAdapter extends DavSyncAdapter
{
	private static final String TAG = "org.dmfs.caldav.syncadapter.SyncAdapter";

	/**
	 * the maximum number of events we sync in a single request.
	 * 
	 */
	private static final int syncBatchSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120;

	/**
	 * Try to sync attendees list. This is turned off when a broken attendees table is detected.
	 */
	public static boolean syncAttendees = false;

	/**
	 * Remove alarms with a zero trigger.
	 */
	public static boolean removeZeroAlarms = false;

	/**
	 * Whether to enforce a DTEND value on events.
	 */
	public static boolean enforceDtend = false;

	/**
	 * Whether to fix the state of events.
	 */
	public static boolean fixEventState = false;

	/**
	 * Whether to report broken events.
	 */
	public static boolean reportBrokenEvents = false;

	/**
	 * Set on every run from the account's user data when that key exists, otherwise from the
	 * preferences, with a boolean resource as the final default.
	 */
	public static boolean addAppleDefaultAlarm = false;

	public SyncAdapter(Context context)
	{
		super(context, true);
	}


	/**
	 * Method to perform the actual sync task.
	 */
	@Override
	public boolean performSync(Account account, Bundle extras, String authority, AuthSchemeHandler authHandler) throws AuthenticatorException, OperationCanceledException, IOException, InstantiationException, SyncDataException, DavException, DataException, DecodeException, ResourceException, ComponentException, PropertyException, ValueException, MissingValueException, DavSyntaxException
	{
		/*
		 * notify the user if no task app is available
		 */
		if (!AuthenticatorActivity.isTaskSyncEnabled(context))
		{
			// Boolean.parseBoolean is true only for the text "true" (any case), so any other
			// resource value suppresses both the notification and the syncable change.
			if (Boolean.parseBoolean((context.getString(StringIds.show_task_app_notification))))
			{
				Logger.verbose(TAG, "task app not found");
				new NotificationBuilder(context).setTitleResource(StringIds.task_app_notification_title).setTickerResource(StringIds.task_app_notification_text)
					.setContentTextResource(StringIds.task_app_notification_text)
					.setMessage(context.getString(StringIds.task_app_notification_message, context.getString(StringIds.app_name))).setAutoCancel(true)
					.setSilent().setSignature("task_app_notification").setNotificationId(12389723).setOngoing().setShowSendButton(
					false).show();

				// A syncable value of -1 marks the account's sync state for that authority as not
				// yet known.
				ContentResolver.setIsSyncable(account, "com.fruux.android", -1);
			}
		}

		final Resources resources = context.getResources();
		Logger.verbose(TAG, CodecUtils.join(", ", extras.keySet()));
		final boolean uploadSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		// Calling equals on the literal keeps this null-safe when the extra is absent; any other
		// window value runs a regular sync.
		final boolean longTermSync = "long_term".equals(extras.get("sync_window"));

		Logger.debug(TAG, "is Upload: " + uploadSync);
		// Opens the same file name that the app's default preference screen uses: the package name
		// plus "_preferences".
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// Account user data overrides the global preference; it can still be switched off below if
		// the attendees table proves broken.
		syncAttendees =
			accountManager.getUserData(account, "sync_attendees") != null ? Boolean.parseBoolean(accountManager.getUserData(account, "sync_attendees"))
				: prefs.getBoolean("sync_attendees", false);

		SyncAdapter.removeZeroAlarms = prefs.getBoolean("remove_0_alarms", false);
		// Unlike the other flags, this one defaults to true when the preference was never set.
		SyncAdapter.fixEventState = prefs.getBoolean("fix_event_state", true);

		addAppleDefaultAlarm =
			accountManager.getUserData(account, "add_apple_default_alarm") != null ? Boolean.parseBoolean(accountManager.getUserData(account,
				"add_apple_default_alarm")) : prefs.getBoolean("add_apple_default_alarm", resources
				.getBoolean(ViewIds.add_apple_default_alarm));

		AssetLoader.init(context);

		final String calendarList = extras.getString("calendar_list");
		// The extra lists calendar ids as strings, split on unescaped commas; null means every
		// sync-enabled calendar is eligible.
		final ArrayList<String> cal = calendarList != null ? CodecUtils.splitUnescaped(calendarList, ",") : null;

		accountManager.getUserData(account, "URL");
		accountManager.getUserData(account, "VERSION");

		// Boolean.parseBoolean(null) is false, so a missing key turns the flag off.
		SyncAdapter.enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));

		SyncAdapter.reportBrokenEvents = prefs.getBoolean("report_broken_events", false);

		/*
		 * ranges of the past and future we want to sync in ms
		 */
		String syncRangePastSetting, syncRangeFutureSetting;
		/*
		 * set by user, if set call sync-collection without limit
		 */
		boolean syncAllPast;
		// Long-term and regular syncs read separate range keys and separate "sync everything"
		// keys.
		if (longTermSync)
		{
			syncRangePastSetting = accountManager.getUserData(account, "long_term_sync_range_past");
			syncRangeFutureSetting = accountManager.getUserData(account, "long_term_sync_range_future");
			Logger.verbose(TAG, "running long term sync");
			String syncAllPastUserData = accountManager.getUserData(account, "sync_everything_long_term");

			// A stored value always wins; only a missing key falls back to the resource default,
			// e.g. null plus a true resource gives true, while "false" stays false.
			syncAllPast =
				(syncAllPastUserData != null && Boolean.parseBoolean(syncAllPastUserData))
					|| (syncAllPastUserData == null && resources.getBoolean(ViewIds.sync_everything_long_term_default));
		}
		else
		{
			syncRangePastSetting = accountManager.getUserData(account, "SYNCRANGEPAST");
			syncRangeFutureSetting = accountManager.getUserData(account, "SYNCRANGEFUTURE");
			Logger.verbose(TAG, "running regular sync");

			String syncAllPastUserData = accountManager.getUserData(account, "sync_everything_regular");
			syncAllPast =
				(syncAllPastUserData != null && Boolean.parseBoolean(syncAllPastUserData))
					|| (syncAllPastUserData == null && resources.getBoolean(ViewIds.sync_everything_regular_default));
		}

		long syncRangePast, syncRangeFuture;
		try
		{
			// Long.parseLong throws NumberFormatException on null as well as on bad text, so a
			// missing setting also falls back to the string-resource default.
			syncRangePast = Long.parseLong(syncRangePastSetting);
		}
		catch (NumberFormatException e)
		{
			syncRangePast = Long.parseLong(context.getString(StringIds.default_sync_range_past));
		}
		try
		{
			syncRangeFuture = Long.parseLong(syncRangeFutureSetting);
		}
		catch (NumberFormatException e)
		{
			syncRangeFuture = Long.parseLong(context.getString(StringIds.default_sync_range_future));
		}

		/*
		 * normalize sync range
		 */
		Time today = new Time(Time.TIMEZONE_UTC);
		// The range is anchored at midnight UTC of today; toMillis(false) recomputes from the
		// zeroed fields, so with a past range of 86400000 ms the start is midnight of yesterday.
		today.setToNow();
		today.hour = 0;
		today.minute = 0;
		today.second = 0;
		Time syncRangeStart = new Time(Time.TIMEZONE_UTC);
		syncRangeStart.set(today.toMillis(false) - syncRangePast);

		Time syncRangeEnd = new Time(Time.TIMEZONE_UTC);
		syncRangeEnd.set(syncRangeFuture + today.toMillis(false));

		if (syncAllPast)
		{
			Logger.info(TAG, "syncing entire calendar");
			// With both bounds null, the client and the local sources below are created without a
			// time filter.
			syncRangeEnd = syncRangeStart = null;
		}

		String userName = accountManager.getUserData(account, "USER");
		// All three flags read missing user data as false.
		boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
		boolean SRO = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
		boolean forcePreemptive = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

		/*
		 * evaluate the fake user-agent setting
		 */
		String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");

		accountManager.getUserData(account, "CONFLICTPOLICY");

		String userCert = accountManager.getUserData(account, "CERT");
		X509Certificate cert = null;
		if (userCert != null)
		{
			cert = CodecUtils.decodeCertificate(userCert);
		}

		// getInt yields 0 when the extra is absent, which maps to factor 1. Large factors are
		// capped at half the batch size: with a batch of 200, a request of 150 becomes 100. The
		// processor then gets batch 200/100/2 = 1 and limit 200/100 = 2.
		int reduceLimit = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		if (reduceLimit == 0)
		{
			reduceLimit = 1;
		}
		else if (reduceLimit * 2 > syncBatchSize)
		{
			reduceLimit = syncBatchSize / 2;
		}
		if (reduceLimit > 1)
		{
			Logger.verbose(TAG, "reducing sync set by factor " + reduceLimit);
		}

		/*
		 * all settings retrieved, start sync
		 */
		boolean result = true;
		EventStore eventStore = new EventStore(context, account.name, account.type);

		try
		{
			if (syncAttendees)
			{
				// Any exception here, not only a specific one, is treated as a broken table.
				eventStore.ensureAttendeesTable();
			}
		}
		catch (Exception e)
		{
			String availableColumns = eventStore.getAvailableColumns();
			Logger.verbose(TAG, "broken attendees table detected, disabling attendee sync");

			new NotificationBuilder(context).setMessage("Broken Attendees table detected\nAvailable colums: " + availableColumns).setSignature("brokenattendees").show();
			// This clears the static flag as well, so attendee sync stays off for the rest of this
			// run.
			syncAttendees = false;
		}

		/*
		 * whether to use the compatible sync method
		 */
		final boolean useCompatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

		/*
		 * Check the URL and authentication
		 */
		String authMethod = null;

		/*
		 * set if any calendar reports more changes
		 */
		boolean hasChanges = false;

		// One listener is shared by every calendar's client and is saved once after the loop.
		IgnoredItemListener ignored = new IgnoredItemListener(context, "ignored_", CalendarContract.CONTENT_URI.getAuthority(), account);

		/*
		 * loop through calendars
		 */
		boolean dirty = false;
		// Each iteration builds its own client, and the finally block always shuts it down. The
		// eventStore.reset after the try runs only when the body completes; continue paths go
		// straight to the next calendar.
		for (CalendarEntity calendar : eventStore.getCalendars())
		{
			CalDavClient davClient = null;

			try
			{
				/*
				 * skip unselected calendars
				 */
				if (!calendar.syncEnabled || (cal != null && !cal.contains(Long.toString(calendar.id))))
				{
					Logger.verbose(TAG, "skipping " + calendar.url);
					continue;
				}

				/*
				 * check dirty flag, skip if not dirty and upload sync is wanted
				 */
				dirty = eventStore.isDirty(calendar.id) & !readOnly;
				// Local changes count as dirty only when the account is not read-only. An upload
				// sync skips clean calendars unless it is a long-term sync.
				if (uploadSync && !dirty && !longTermSync)
				{
					Logger.info(TAG, "not performing upload sync for clean calendar " + calendar.displayName);
					continue;
				}

				String url = calendar.url;
				// A missing token becomes an empty string, so the equality checks below never
				// match a non-empty server state.
				String oldSyncState = calendar.syncToken == null ? "" : calendar.syncToken;

				Logger.verbose(TAG, "synctoken: " + oldSyncState);
				Logger.verbose(TAG, "Syncing calendar '" + calendar.displayName + "' with id " + calendar.id + " at " + url + " for " + userName);

				davClient = new CalDavClient(url, syncRangeStart, syncRangeEnd);
				davClient.setIgnoredItemListener(ignored);

				authHandler.authorize(context, account, davClient, userName, forcePreemptive);

				try
				{
					// Any failure, including missing user data, leaves the client's default
					// timeout in place.
					davClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
				}
				catch (Exception e)
				{
					// ignore and use default
				}

				if (!TextUtils.isEmpty(fakeUserAgent))
				{
					davClient.setUserAgent(fakeUserAgent);
				}
				else
				{
					davClient.setUserAgent(context.getString(StringIds.user_agent));
				}

				if (readOnly)
				{
					Logger.verbose(TAG, "one-way-sync enabled - syncing read only");
					davClient.setReadOnly();
				}

				if (cert != null)
				{
					davClient.addCertificate(cert);
				}

				// The auth scheme is found on the first calendar that passes the server check and
				// reused for all later ones. Until then, a calendar whose URL matches neither the
				// fixed prefix nor a CalDAV server check is skipped.
				if (authMethod == null)
				{
					if (url.startsWith("https://apidata.googleusercontent.com") || davClient.isCalDavServer())
					{
						authMethod = davClient.getAuthScheme();
					}
					else
					{
						Logger.verbose(TAG, "url check failed");
						continue;
					}
				}

				// A known Basic scheme lets later requests send credentials without waiting for a
				// challenge.
				if ("BASIC".equalsIgnoreCase(authMethod))
				{
					davClient.enablePreemptiveAuth();
				}

				boolean readOnlyCalendar = false;

				try
				{
					davClient.refreshCalendarInfo();
					// Without any write-type privilege the calendar is read only. If
					// refreshCalendarInfo fails with an HTTP status, it stays writable.
					readOnlyCalendar = !(davClient.supports("all") || davClient.supports("write") || davClient.supports("write-content") || davClient
						.supports("write-acl"));

					// When no scheme is known yet, a Password handler that sees no write privilege
					// triggers one retry with preemptive auth. The privileges are then re-read
					// before the scheme is taken again.
					if (authMethod == null)
					{
						authMethod = davClient.getAuthScheme();
						if (authMethod == null && readOnlyCalendar && authHandler instanceof Password)
						{
							Logger.info(TAG, "still not authenticated, enabling preemptive authentication");
							davClient.enablePreemptiveAuth();
							davClient.refreshCalendarInfo();
							readOnlyCalendar = !(davClient.supports("all") || davClient.supports("write") || davClient.supports("write-content") || davClient
								.supports("write-acl"));
						}

						authMethod = davClient.getAuthScheme();
					}
				}
				catch (HttpStatusException e)
				{
					Logger.debug(TAG, "could not get calendar info", e);
				}

				// Otherwise the calendar is logged as lacking VEVENT support and skipped.
				if (davClient.isChangedOrUnfiltered("VEVENT") || davClient.isSingleFiltered("VTIMEZONE"))
				{
					Logger.verbose(TAG, "calendar id " + calendar.id);
					String newState;
					boolean performsCollectionSync;
					CalendarEventSource localSource;
					// Servers without the sync-collection report are compared by ctag; ctags of
					// two characters or fewer never count as unchanged, e.g. a stored "ab" equal
					// to the server's "ab" still leads to a full sync.
					if (!davClient.hasReport("sync-collection"))
					{
						// check ctag
						performsCollectionSync = false;
						newState = davClient.getCtag();

						/*
						 * ctags with up to 2 characters are not trusted
						 */
						if (!TextUtils.isEmpty(newState) && newState.length() > 2 && newState.equals(oldSyncState) && (readOnly || readOnlyCalendar))
						{
							Logger.info(TAG, "nothing to sync, ctag did not change & calendar is read only");
							continue;
						}

						if (!TextUtils.isEmpty(newState) && newState.length() > 2 && newState.equals(oldSyncState) && !dirty && !longTermSync)
						{
							Logger.info(TAG, "nothing to sync, calendar not dirty & ctag did not change");
							continue;
						}

						// With an unchanged ctag on an upload sync, the server is not queried. The
						// client's sync state is reset and only local changes are pushed against
						// an unbounded local source.
						if (!TextUtils.isEmpty(newState) && newState.length() > 2 && newState.equals(oldSyncState) && uploadSync && !longTermSync)
						{
							Logger.info(TAG, "no changes on remote calendar, faking sync-collection");
							davClient.resetSyncState();
							localSource = new CalendarEventSource(eventStore, calendar.id, null, null);
						}
						else
						{
							// The normal method limits the local source to the sync range; the
							// compatible method reads all local events and passes its flag to the
							// client's sync call.
							if (!useCompatSyncMethod)
							{
								localSource = new CalendarEventSource(eventStore, calendar.id, syncRangeStart, syncRangeEnd);
							}
							else
							{
								localSource = new CalendarEventSource(eventStore, calendar.id, null, null);
							}
							davClient.sync(null, false, useCompatSyncMethod);
						}
					}
					else
					{
						// With sync-collection, the server result is capped at the batch size per
						// request.
						davClient.setResultLimit(syncBatchSize);
						performsCollectionSync = true;
						newState = davClient.getSyncToken();

						if (!TextUtils.isEmpty(newState) && newState.equals(oldSyncState) && (readOnly || readOnlyCalendar))
						{
							Logger.info(TAG, "nothing to sync, sync-token did not change & calendar is read only");
							continue;
						}

						if (!TextUtils.isEmpty(newState) && newState.equals(oldSyncState) && !dirty)
						{
							Logger.info(TAG, "nothing to sync, calendar not dirty & sync-token did not change");
							continue;
						}

						if (!TextUtils.isEmpty(newState) && newState.equals(oldSyncState))
						{
							Logger.info(TAG, "no changes on remote calendar, faking sync-collection for upload");
							davClient.resetSyncState();
							localSource = new CalendarEventSource(eventStore, calendar.id, null, null);
						}
						else
						{
							Logger.verbose(TAG, "synctoken: " + oldSyncState);
							localSource = new CalendarEventSource(eventStore, calendar.id, null, null);

							// After the incremental sync the token is re-read; if it still equals
							// the stored one and nothing is dirty, the calendar is skipped.
							davClient.sync(oldSyncState, false, false);
							newState = davClient.getSyncToken();
							if (!TextUtils.isEmpty(newState) && newState.equals(oldSyncState) && !dirty)
							{
								Logger.info(TAG, "nothing to sync, calendar not dirty & sync-token did not change");
								continue;
							}
							// A capped response marks that more changes are pending, which makes
							// performSync return false at the end.
							hasChanges |= davClient.isLimitReached();
						}
					}

					/*
					 * perform sync
					 */
					VCalendarSource remoteSource = new VCalendarSource(davClient);
					// Remote changes are only applied when either the account or this calendar is
					// read-only; the last flag needs both the read-only account and the SRO
					// setting.
					SyncProcessor sync = new SyncProcessor(remoteSource, localSource, readOnly || readOnlyCalendar, readOnly && SRO);
					// Each batch is half the per-run item limit: with a batch size of 200 and
					// factor 1, batches hold 100 items and the limit is 200.
					sync.setBatchSize(syncBatchSize / reduceLimit / 2);

					boolean finished = sync.sync(new SyncMode(1), syncBatchSize / reduceLimit);

					// Nothing is committed if the account was deleted while syncing; the method
					// then returns true at once.
					if (!accountExists(account))
					{
						Logger.warn(TAG, "account has been removed during sync, not committing changes");
						return true;
					}

					sync.commit();

					/*
					 * request another sync if the client asks for it
					 */
					if (davClient.wasDummyEtagUsed())
					{
						requestResync();
					}

					// One unfinished calendar makes the whole run report false.
					result &= finished;

					if (performsCollectionSync)
					{
						newState = davClient.getSyncToken();
					}
					else
					{
						newState = davClient.getCtag();
					}
					// The new state is stored only when it is non-null, differs from the stored
					// one and the sync finished. An unfinished run therefore restarts from the old
					// state next time.
					if (newState != null && !newState.equals(calendar.syncToken))
					{
						if (finished)
						{
							eventStore.setSyncToken(calendar.id, newState);
						}
					}

					// A missing key counts as enabled.
					String sync_color_and_name = accountManager.getUserData(account, "sync_color_and_name");
					if (finished && (sync_color_and_name == null || Boolean.parseBoolean(sync_color_and_name)))
					{
						/*
						 * sync color and name
						 */
						Integer c = davClient.getRevision();
						String n = davClient.getCalendarEtag();
						// Color and name are written only when the client returns non-null values
						// that differ from the stored ones; the writable flag is written on every
						// finished sync.
						if (c != null && (int) c != calendar.color)
						{
							eventStore.setColor(calendar.id, c.intValue());
						}
						if (n != null && !n.equals(calendar.displayName))
						{
							eventStore.setName(calendar.id, n);
						}

						eventStore.setWritable(calendar.id, !readOnlyCalendar);
					}

					// Store changes are committed per calendar, so calendars synced earlier keep
					// their results if a later one throws.
					eventStore.commit();
				}
				else
				{
					Logger.error(TAG, "calendar does not support VEVENT component");
					continue;
				}
			}
			catch (DavAuthException e)
			{
				// Auth failures are logged and the loop moves on to the next calendar. Other
				// exceptions leave performSync after the finally block has shut down the client.
				Logger.verbose(TAG, e.getMessage());
			}
			finally
			{
				if (davClient != null)
				{
					davClient.shutdown();
				}
			}

			eventStore.reset();
		}

		ignored.save();

		// Account removal during the loop is checked again before the account's user data is
		// written.
		if (!accountExists(account))
		{
			Logger.warn(TAG, "account has been removed during commit");
			return true;
		}
		accountManager.setUserData(account, "FULLSYNC", "false");

		// True only if every synced calendar finished and no sync-collection response reached its
		// result limit.
		return result && !hasChanges;
	}

}
