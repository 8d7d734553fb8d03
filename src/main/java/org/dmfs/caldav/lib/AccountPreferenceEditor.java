/*
 * Lets the user edit one account's sync settings, which are stored as AccountManager user data.
 * onCreate inflates the preference XML, finds each preference by key, loads the stored values of
 * the account passed in the "account" extra, and attaches one shared change listener to several
 * preferences. onDestroy writes every value back and adds or removes the regular and long-term
 * periodic syncs through SyncScheduler. Many preferences are null-checked so the XML may omit
 * them, but readOnly, syncAuto, syncInterval and the network-type checkboxes are used without
 * checks and must exist.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import org.dmfs.sync.SyncScheduler;

import external.android.provider.ProviderConstants;

/**
 * Little config UI for accounts.
 * 
 */
public class AccountPreferenceEditor extends PreferenceActivity
{

	/**
	 * The network-type checkboxes each map to one bit of the DATASERVICES integer that onCreate
	 * decodes and onDestroy rebuilds.
	 */
	private CheckBoxPreference syncOverGprs;

	private CheckBoxPreference syncOverWlan;

	private CheckBoxPreference syncOverEdge;

	private CheckBoxPreference syncOverBt;

	private CheckBoxPreference syncOverLan;

	private CheckBoxPreference syncOverWimax;

	private CheckBoxPreference syncOverOther;

	private CheckBoxPreference syncColorAndName;

	/**
	 * Set in onCreate; every read and write of the settings goes through it for the current
	 * account.
	 */
	private AccountManager accountManager;

	/* package */Account account;

	private CheckBoxPreference readOnly;

	/* package */CheckBoxPreference syncAuto;

	private CheckBoxPreference usePreemptiveAuth;

	private CheckBoxPreference fakeIosUserAgent;

	/* package */ListPreference syncInterval;

	private ListPreference syncRangePast;

	private ListPreference syncRangeFuture;

	/* package */CheckBoxPreference longTermSync;

	private ListPreference longTermSyncInterval;

	private ListPreference longTermSyncRangePast;

	private ListPreference longTermSyncRangeFuture;

	private CheckBoxPreference enforceDtend;

	private CheckBoxPreference syncOnDisplayOn;

	private CheckBoxPreference reportBrokenEvents;

	private CheckBoxPreference syncEverythingRegular;

	private CheckBoxPreference syncEverythingLongTerm;

	private EditTextPreference socketTimeout;

	private CheckBoxPreference addAppleDefaultAlarms;

	private CheckBoxPreference syncAttendees;

	private CheckBoxPreference useCompatSyncMethod;

	/**
	 * Its value is stored under the HONOURBACKGROUNDDATA key.
	 */
	private ListPreference backgroundData;

	private CheckBoxPreference syncOver4G;

	private CheckBoxPreference syncOver3G;

	private CheckBoxPreference syncOverCdma;

	/**
	 * A single listener instance, built with this activity, is shared by all preferences that
	 * register for changes.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new AccountPreferenceChangeListener(this);


	/**
	 * Selects the stored value in a list preference when it is one of that list's entry values;
	 * otherwise it selects the string from defaultValueResId. A preference the XML lacks is
	 * skipped.
	 */
	private void restoreListPreference(ListPreference pref, String key, int defaultValueResId)
	{
		if (pref != null)
		{
			String value = accountManager.getUserData(account, key);
			// A stored value that findIndexOfValue cannot locate among the entry values is
			// replaced by the default rather than shown as-is.
			if (pref.findIndexOfValue(value) >= 0)
			{
				pref.setValue(value);
			}
			else
			{
				pref.setValue(getString(defaultValueResId));
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// All three conditions must hold; the unchecked state is also written immediately, so it
		// does not depend on onDestroy running later.
		if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("name_changed", false) && syncColorAndName != null)
		{
			/*
			 * the name was changed, uncheck syncing of color and name
			 */
			syncColorAndName.setChecked(false);
			accountManager.setUserData(account, "sync_color_and_name", "false");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must precede every findPreference call, because the preferences only exist once the
		// XML is inflated.
		addPreferencesFromResource(PreferenceResources.accountPreferencesXml);

		accountManager = AccountManager.get(this);

		readOnly = (CheckBoxPreference) findPreference("read_only");

		syncAuto = (CheckBoxPreference) findPreference("sync_auto");

		if (syncAuto != null)
		{
			syncAuto.setOnPreferenceChangeListener(preferenceChangeListener);
		}

		usePreemptiveAuth = (CheckBoxPreference) findPreference("use_preemptive_authentication");

		fakeIosUserAgent = (CheckBoxPreference) findPreference("fake_ios_user_agent");

		syncInterval = (ListPreference) findPreference("syncinterval");

		syncRangePast = (ListPreference) findPreference("sync_range_past");

		syncRangeFuture = (ListPreference) findPreference("sync_range_future");

		longTermSync = (CheckBoxPreference) findPreference("long_term_sync");

		longTermSyncInterval = (ListPreference) findPreference("long_term_sync_interval");

		longTermSyncRangePast = (ListPreference) findPreference("long_term_sync_range_past");

		longTermSyncRangeFuture = (ListPreference) findPreference("long_term_sync_range_future");

		backgroundData = (ListPreference) findPreference("backgrounddata");

		syncOver4G = (CheckBoxPreference) findPreference("sync_over_4G");

		syncOver3G = (CheckBoxPreference) findPreference("sync_over_3G");

		syncOverCdma = (CheckBoxPreference) findPreference("sync_over_CDMA");

		syncOverGprs = (CheckBoxPreference) findPreference("sync_over_GPRS");

		syncOverEdge = (CheckBoxPreference) findPreference("sync_over_EDGE");

		syncOverWlan = (CheckBoxPreference) findPreference("sync_over_WLAN");

		syncOverBt = (CheckBoxPreference) findPreference("sync_over_BT");

		syncOverLan = (CheckBoxPreference) findPreference("sync_over_LAN");

		syncOverWimax = (CheckBoxPreference) findPreference("sync_over_WIMAX");

		syncOverOther = (CheckBoxPreference) findPreference("sync_over_other");

		syncEverythingRegular = (CheckBoxPreference) findPreference("sync_everything_regular");

		syncEverythingLongTerm = (CheckBoxPreference) findPreference("sync_everything_long_term");

		addAppleDefaultAlarms = (CheckBoxPreference) findPreference("add_apple_default_alarms");

		syncAttendees = (CheckBoxPreference) findPreference("sync_attendees");

		enforceDtend = (CheckBoxPreference) findPreference("enforce_dtend");

		reportBrokenEvents = (CheckBoxPreference) findPreference("report_broken_events");

		syncOnDisplayOn = (CheckBoxPreference) findPreference("sync_on_display_on");

		socketTimeout = (EditTextPreference) findPreference("socket_timeout");

		useCompatSyncMethod = (CheckBoxPreference) findPreference("use_compat_sync_method");

		syncColorAndName = (CheckBoxPreference) findPreference("sync_color_and_name");

		// Without an account, the widgets keep their XML defaults and onDestroy stores nothing.
		account = (Account) getIntent().getParcelableExtra("account");

		if (account != null)
		{
			setTitle(getString(StringResources.accountPreferencesTitle) + " " + account.name);
		}

		if (account != null)
		{
			// A missing or non-"true" stored value leaves read-only unchecked.
			readOnly.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "RO")));

			if (socketTimeout != null)
			{
				String timeout = accountManager.getUserData(account, "socket_timeout");
				// isEmpty covers both a key that was never stored and an empty string.
				if (TextUtils.isEmpty(timeout))
				{
					timeout = getString(StringResources.defaultSocketTimeout);
				}
				socketTimeout.setText(timeout);
			}

			// the conflict policy is read but not used
			accountManager.getUserData(account, "CONFLICTPOLICY");

			syncAuto.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")));

			if (usePreemptiveAuth != null)
			{
				usePreemptiveAuth.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH")));
			}

			if (fakeIosUserAgent != null)
			{
				// The stored value is the user-agent string itself, so the box is checked only on
				// an exact match; onDestroy stores an empty string when it is off.
				fakeIosUserAgent.setChecked("iOS/5.0.1 (9A405) dataaccessd/1.0".equals(accountManager.getUserData(account, "fake_user_agent")));
			}

			if (enforceDtend != null)
			{
				enforceDtend.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend")));
			}

			if (useCompatSyncMethod != null)
			{
				useCompatSyncMethod.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method")));
			}

			if (reportBrokenEvents != null)
			{
				reportBrokenEvents.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "report_broken_events")));
			}

			if (addAppleDefaultAlarms != null)
			{
				addAppleDefaultAlarms.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "add_apple_default_alarm")));
			}

			if (syncEverythingRegular != null)
			{
				syncEverythingRegular.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_everything_regular")));
			}

			if (syncEverythingLongTerm != null)
			{
				syncEverythingLongTerm.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_everything_long_term")));
			}

			if (syncColorAndName != null)
			{
				String syncNameAndColor = accountManager.getUserData(account, "sync_color_and_name");
				// Unlike the other flags, this defaults to checked when nothing was stored; any
				// stored value other than "true" unchecks it.
				syncColorAndName.setChecked(syncNameAndColor == null || Boolean.parseBoolean(syncNameAndColor));
			}

			if (syncAttendees != null)
			{
				String syncAtt = accountManager.getUserData(account, "sync_attendees");
				syncAttendees.setChecked(Boolean.parseBoolean(syncAtt));
			}

			restoreListPreference(syncInterval, "SYNCINTERVAL", StringResources.defaultSyncInterval);
			restoreListPreference(syncRangePast, "SYNCRANGEPAST", StringResources.defaultSyncRangePast);
			restoreListPreference(syncRangeFuture, "SYNCRANGEFUTURE", StringResources.defaultSyncRangeFuture);
			if (longTermSync != null)
			{
				longTermSync.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "long_term_sync")));
			}

			restoreListPreference(longTermSyncRangeFuture, "long_term_sync_range_future", StringResources.defaultLongTermSyncRangeFuture);
			restoreListPreference(longTermSyncRangePast, "long_term_sync_range_past", StringResources.defaultLongTermSyncRangePast);
			restoreListPreference(longTermSyncInterval, "long_term_sync_interval", StringResources.defaultLongTermSyncInterval);

			if (backgroundData != null)
			{
				restoreListPreference(backgroundData, "HONOURBACKGROUNDDATA", StringResources.defaultHonourBackgroundData);
			}

			/*
			 * bit mask of the data services to sync over:
			 * 
			 * 1 -> 3G, 2 -> CDMA, 4 -> GPRS, 8 -> WLAN, 0x10 -> EDGE, 0x20 -> 4G, 0x40 -> BT, 0x80 -> LAN, 0x100 -> WIMAX, 0x80000000 -> other
			 * 
			 * defaults to all but "other"
			 */

			int activeDataServices = 511;
			// Integer.parseInt also throws NumberFormatException for null, so a missing key keeps
			// the default as well.
			try
			{
				activeDataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
			}
			catch (NumberFormatException e)
			{
				// keep the default
			}

			// For example, a stored value of "40" is 0x28, which checks only 4G (0x20) and WLAN
			// (0x8).
			syncOver4G.setChecked((activeDataServices & 0x20) == 0x20);
			syncOver3G.setChecked((activeDataServices & 0x1) == 0x1);
			syncOverCdma.setChecked((activeDataServices & 0x2) == 0x2);
			syncOverGprs.setChecked((activeDataServices & 0x4) == 0x4);
			syncOverEdge.setChecked((activeDataServices & 0x10) == 0x10);
			syncOverWlan.setChecked((activeDataServices & 0x8) == 0x8);
			syncOverBt.setChecked((activeDataServices & 0x40) == 0x40);
			syncOverLan.setChecked((activeDataServices & 0x80) == 0x80);
			syncOverWimax.setChecked((activeDataServices & 0x100) == 0x100);
			// 0x80000000 is the int sign bit, so any mask with "other" set is stored as a negative
			// number; comparing with == after the AND still works.
			syncOverOther.setChecked((activeDataServices & 0x80000000) == 0x80000000);

			if (syncOnDisplayOn != null)
			{
				syncOnDisplayOn.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_on_display_on")));
			}
		}

		// Listeners and summaries are set up even when no account was passed.
		if (socketTimeout != null)
		{
			socketTimeout.setOnPreferenceChangeListener(preferenceChangeListener);
			// The summary shows the timeout text as loaded.
			socketTimeout.setSummary(socketTimeout.getText());
		}

		readOnly.setOnPreferenceChangeListener(preferenceChangeListener);
		// When ProviderConstants.readOnlyLocked is set, the read-only toggle is shown but cannot
		// be changed.
		readOnly.setEnabled(!ProviderConstants.readOnlyLocked);

		syncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
		// getEntry is the display label of the current value, so this runs after the restore above
		// so that the summary shows the loaded choice.
		syncInterval.setSummary(syncInterval.getEntry());

		if (syncRangePast != null)
		{
			syncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangePast.setSummary(syncRangePast.getEntry());
		}

		if (syncRangeFuture != null)
		{
			syncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangeFuture.setSummary(syncRangeFuture.getEntry());
		}

		if (longTermSyncInterval != null)
		{
			longTermSyncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncInterval.setSummary(longTermSyncInterval.getEntry());
		}

		if (longTermSyncRangePast != null)
		{
			longTermSyncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangePast.setSummary(longTermSyncRangePast.getEntry());
		}

		if (longTermSyncRangeFuture != null)
		{
			longTermSyncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangeFuture.setSummary(longTermSyncRangeFuture.getEntry());
		}

		if (backgroundData != null)
		{
			backgroundData.setOnPreferenceChangeListener(preferenceChangeListener);
			backgroundData.setSummary(backgroundData.getEntry());
		}

		// The select_calendars preference must exist in the XML; clicking it is handled by
		// OpenCalendarsListener.
		findPreference("select_calendars").setOnPreferenceClickListener(new OpenCalendarsListener(this));
	}


	/*
	 * write the preferences back to the account manager and update the periodic syncs
	 */
	@Override
	public void onDestroy()
	{
		// Settings are only written back here, when the activity is destroyed, and only for an
		// account passed in the intent.
		if (account != null)
		{
			accountManager.setUserData(account, "RO", String.valueOf(readOnly.isChecked()));

			accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(syncAuto.isChecked()));

			if (syncOnDisplayOn != null)
			{
				accountManager.setUserData(account, "sync_on_display_on", String.valueOf(syncOnDisplayOn.isChecked()));
			}

			if (usePreemptiveAuth != null)
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(usePreemptiveAuth.isChecked()));
			}

			if (fakeIosUserAgent != null)
			{
				// Storing the full string or an empty one matches the exact-equality check in
				// onCreate.
				accountManager.setUserData(account, "fake_user_agent", fakeIosUserAgent.isChecked() ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			}

			if (enforceDtend != null)
			{
				accountManager.setUserData(account, "enforce_dtend", Boolean.toString(enforceDtend.isChecked()));
			}

			if (useCompatSyncMethod != null)
			{
				accountManager.setUserData(account, "use_compat_sync_method", Boolean.toString(useCompatSyncMethod.isChecked()));
			}

			if (syncEverythingRegular != null)
			{
				accountManager.setUserData(account, "sync_everything_regular", Boolean.toString(syncEverythingRegular.isChecked()));
			}

			if (syncEverythingLongTerm != null)
			{
				accountManager.setUserData(account, "sync_everything_long_term", Boolean.toString(syncEverythingLongTerm.isChecked()));
			}

			if (reportBrokenEvents != null)
			{
				accountManager.setUserData(account, "report_broken_events", Boolean.toString(reportBrokenEvents.isChecked()));
			}

			if (addAppleDefaultAlarms != null)
			{
				accountManager.setUserData(account, "add_apple_default_alarm", Boolean.toString(addAppleDefaultAlarms.isChecked()));
			}

			if (syncColorAndName != null)
			{
				accountManager.setUserData(account, "sync_color_and_name", Boolean.toString(syncColorAndName.isChecked()));
			}

			if (syncAttendees != null)
			{
				accountManager.setUserData(account, "sync_attendees", Boolean.toString(syncAttendees.isChecked()));
			}

			if (socketTimeout != null)
			{
				accountManager.setUserData(account, "socket_timeout", socketTimeout.getText());
			}

			// The bits are distinct, so adding them equals OR-ing them; with all boxes checked,
			// 511 + 0x80000000 gives -2147483137, which parseInt in onCreate reads back to the
			// same mask.
			int activeDataServices = (syncOver4G.isChecked() ? 0x20 : 0) + (syncOver3G.isChecked() ? 0x1 : 0)
					+ (syncOverCdma.isChecked() ? 0x2 : 0) + (syncOverGprs.isChecked() ? 0x4 : 0)
					+ (syncOverEdge.isChecked() ? 0x10 : 0) + (syncOverWlan.isChecked() ? 0x8 : 0)
					+ (syncOverBt.isChecked() ? 0x40 : 0) + (syncOverWimax.isChecked() ? 0x100 : 0)
					+ (syncOverLan.isChecked() ? 0x80 : 0) + (syncOverOther.isChecked() ? 0x80000000 : 0);

			accountManager.setUserData(account, "DATASERVICES", String.valueOf(activeDataServices));

			if (syncRangePast != null)
			{
				accountManager.setUserData(account, "SYNCRANGEPAST", syncRangePast.getValue());
			}

			if (syncRangeFuture != null)
			{
				accountManager.setUserData(account, "SYNCRANGEFUTURE", syncRangeFuture.getValue());
			}

			accountManager.setUserData(account, "SYNCINTERVAL", syncInterval.getValue());

			if (longTermSync != null)
			{
				accountManager.setUserData(account, "long_term_sync", String.valueOf(longTermSync.isChecked()));
			}

			if (longTermSyncRangePast != null)
			{
				accountManager.setUserData(account, "long_term_sync_range_past", longTermSyncRangePast.getValue());
			}

			if (longTermSyncRangeFuture != null)
			{
				accountManager.setUserData(account, "long_term_sync_range_future", longTermSyncRangeFuture.getValue());
			}

			if (longTermSyncInterval != null)
			{
				accountManager.setUserData(account, "long_term_sync_interval", longTermSyncInterval.getValue());
			}

			if (backgroundData != null)
			{
				accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundData.getValue());
			}

			// This bundle identifies the regular sync window in the scheduler calls that follow.
			Bundle regularWindow = new Bundle();
			regularWindow.putString("sync_window", "regular");

			/*
			 * set up the regular periodic sync according to the preferences
			 */

			if (syncAuto.isChecked())
			{
				// With auto sync on, any sync tagged with the regular window is removed, and one
				// is added with an empty bundle at the interval parsed from syncInterval's value.
				SyncScheduler.removePeriodicSync(account, regularWindow);
				SyncScheduler.addPeriodicSync(account, Long.valueOf(syncInterval.getValue()), new Bundle());
			}
			else
			{
				// With auto sync off, the periodic syncs under both the empty bundle and the
				// regular-window bundle are removed.
				SyncScheduler.removePeriodicSync(account, new Bundle());
				SyncScheduler.removePeriodicSync(account, regularWindow);
			}

			// This reuses the same Bundle, so clear also empties regularWindow; that is harmless
			// only because the regular-sync calls above have already run.
			Bundle longTermWindow = regularWindow;
			longTermWindow.clear();
			longTermWindow.putString("sync_window", "long_term");
			// The long-term sync is added only if auto sync is on and the long-term preference
			// exists, is checked and is enabled; in every other case it is removed.
			if (syncAuto.isChecked() && longTermSync != null && longTermSync.isChecked() && longTermSync.isEnabled())
			{
				// Unlike the regular sync, the long-term calls name ProviderConstants.AUTHORITY.
				SyncScheduler.addPeriodicSync(account, Long.valueOf(longTermSyncInterval.getValue()), longTermWindow, ProviderConstants.AUTHORITY);
			}
			else
			{
				SyncScheduler.removePeriodicSync(account, longTermWindow, ProviderConstants.AUTHORITY);
			}
		}

		// The superclass is called last, after all values have been written and the syncs
		// rescheduled.
		super.onDestroy();
	}

}
