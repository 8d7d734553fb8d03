/*
 * Shows and edits the settings of one account, kept as AccountManager user data, for the account
 * passed in the "account" intent extra. onCreate inflates the XML, finds each preference by key,
 * copies the stored user data into it, then attaches the shared change listener and sets the
 * initial summaries. onDestroy writes the values back, so the widgets are only a working copy
 * until the activity is destroyed. readOnly and conflictPolicy are package-visible so
 * AccountPreferenceChangeListener can link them. A changed sync interval also reschedules syncing:
 * through AlarmManager on API level 7, through SyncScheduler otherwise.
 */
package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.sync.SyncScheduler;

public class AccountPreferenceEditor extends PreferenceActivity
{
	/**
	 * One listener instance is shared by every preference that gets one in onCreate; it holds this
	 * editor to reach readOnly and conflictPolicy.
	 */
	private final Preference.OnPreferenceChangeListener changeListener = new AccountPreferenceChangeListener(this);
	private Account account;
	private AccountManager am;
	private CheckBoxPreference syncAuto;
	/**
	 * Package-visible because AccountPreferenceChangeListener compares the changed preference
	 * against this field and toggles conflictPolicy.
	 */
	CheckBoxPreference readOnly;
	ListPreference conflictPolicy;
	private ListPreference groupType;
	private ListPreference backgroundData;
	private ListPreference proxyType;
	private ListPreference syncInterval;
	private CheckBoxPreference syncOver4G;
	private CheckBoxPreference syncOver3G;
	private CheckBoxPreference syncOverCdma;
	private CheckBoxPreference syncOverGprs;
	private CheckBoxPreference syncOverEdge;
	private CheckBoxPreference syncOverLan;
	private CheckBoxPreference syncOverWlan;
	private CheckBoxPreference syncOverBluetooth;
	private CheckBoxPreference syncOverWimax;
	private CheckBoxPreference syncOverOther;
	private EditTextPreference socketTimeout;
	private EditTextPreference httpProxyHost;
	private CheckBoxPreference usePreemptiveAuth;
	private CheckBoxPreference strictReadOnly;
	private CheckBoxPreference syncIm;
	private CheckBoxPreference syncPhoneticNames;
	private CheckBoxPreference syncRelations;


	/**
	 * Applies the stored value only when it is one of the list's values. A null, missing or
	 * unknown value falls back to the default string resource. For example, a stored value that
	 * the list no longer offers resets to the default.
	 */
	private void restoreListPreference(ListPreference preference, String key, int defaultResId)
	{
		String storedString = am.getUserData(account, key);
		if (preference.findIndexOfValue(storedString) >= 0)
		{
			preference.setValue(storedString);
		}
		else
		{
			preference.setValue(getString(defaultResId));
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before the findPreference calls below, which return null for any key the XML
		// lacks; each later null check skips such a preference.
		addPreferencesFromResource(ResourceIds.accountPreferences);

		am = AccountManager.get(this);

		readOnly = (CheckBoxPreference) findPreference("read_only");
		strictReadOnly = (CheckBoxPreference) findPreference("strict_read_only");
		conflictPolicy = (ListPreference) findPreference("conflict_policy");
		syncAuto = (CheckBoxPreference) findPreference("sync_auto");
		usePreemptiveAuth = (CheckBoxPreference) findPreference("use_preemptive_authentication");
		syncInterval = (ListPreference) findPreference("syncinterval");
		syncOver4G = (CheckBoxPreference) findPreference("sync_over_4G");
		syncOver3G = (CheckBoxPreference) findPreference("sync_over_3G");
		syncOverCdma = (CheckBoxPreference) findPreference("sync_over_CDMA");
		syncOverGprs = (CheckBoxPreference) findPreference("sync_over_GPRS");
		syncOverEdge = (CheckBoxPreference) findPreference("sync_over_EDGE");
		syncOverWlan = (CheckBoxPreference) findPreference("sync_over_WLAN");
		syncOverBluetooth = (CheckBoxPreference) findPreference("sync_over_BT");
		syncOverLan = (CheckBoxPreference) findPreference("sync_over_LAN");
		syncOverWimax = (CheckBoxPreference) findPreference("sync_over_WIMAX");
		syncOverOther = (CheckBoxPreference) findPreference("sync_over_other");
		backgroundData = (ListPreference) findPreference("backgrounddata");
		groupType = (ListPreference) findPreference("new_group_group_type");
		socketTimeout = (EditTextPreference) findPreference("socket_timeout");
		proxyType = (ListPreference) findPreference("proxy_type");
		httpProxyHost = (EditTextPreference) findPreference("http_proxy_host");
		syncIm = (CheckBoxPreference) findPreference("sync_im");
		syncPhoneticNames = (CheckBoxPreference) findPreference("sync_phonetic_names");
		syncRelations = (CheckBoxPreference) findPreference("sync_relations");

		// May be null. In that case nothing is read in and onDestroy saves nothing, but listeners
		// and summaries are still set up below.
		account = getIntent().getParcelableExtra("account");

		if (account != null)
		{
			this.setTitle(getString(StringIds.titlePrefix) + " " + account.name);
		}

		if (account != null)
		{
			// show toggles for the read-only and sync_auto settings
			if (readOnly != null)
			{
				// Flags are stored as the strings "true" or "false"; parseBoolean turns a missing
				// (null) entry into false, so unset flags show unchecked.
				readOnly.setChecked(Boolean.parseBoolean(am.getUserData(account, "RO")));
			}

			if (socketTimeout != null)
			{
				String value = am.getUserData(account, "socket_timeout");
				// An absent or empty stored timeout falls back to the default string resource.
				socketTimeout.setText(TextUtils.isEmpty(value) ? getString(StringIds.defaultSocketTimeout) : value);
			}

			if (httpProxyHost != null)
			{
				httpProxyHost.setText(am.getUserData(account, "http_proxy_host"));
			}

			// show proxy settings
			restoreListPreference(proxyType, "proxy_type", StringIds.defaultProxyType);

			if (strictReadOnly != null)
			{
				strictReadOnly.setChecked(Boolean.parseBoolean(am.getUserData(account, "SRO")));
			}

			if (usePreemptiveAuth != null)
			{
				usePreemptiveAuth.setChecked(Boolean.parseBoolean(am.getUserData(account, "PREEMPTIVEAUTH")));
			}

			if (syncIm != null)
			{
				syncIm.setChecked(Boolean.parseBoolean(am.getUserData(account, "sync_im")));
			}

			if (syncPhoneticNames != null)
			{
				syncPhoneticNames.setChecked(Boolean.parseBoolean(am.getUserData(account, "sync_phonetic_names")));
			}

			if (syncRelations != null)
			{
				syncRelations.setChecked(Boolean.parseBoolean(am.getUserData(account, "sync_relations")));
			}
			// Same rule as restoreListPreference, done inline: the stored policy is used only if
			// the list offers it, otherwise the default policy is set.
			String policy = am.getUserData(account, "CONFLICTPOLICY");
			if (conflictPolicy != null)
			{
				if (conflictPolicy.findIndexOfValue(policy) >= 0)
				{
					conflictPolicy.setValue(policy);
				}
				else
				{
					conflictPolicy.setValue(getString(StringIds.defaultConflictPolicy));
				}
			}
			// A null group_type means none was ever stored. The preference is then disabled, and
			// because onDestroy saves it only while it is enabled, no group_type entry gets
			// created for such an account.
			String type = am.getUserData(account, "group_type");
			if (groupType != null)
			{
				if (type != null)
				{
					if (groupType.findIndexOfValue(type) >= 0)
					{
						groupType.setValue(type);
					}
					else
					{
						groupType.setValue(getString(StringIds.defaultGroupType));
					}
				}
				else
				{
					groupType.setEnabled(false);
				}
			}
			if (syncAuto != null)
			{
				syncAuto.setChecked(Boolean.parseBoolean(am.getUserData(account, "PERIODICSYNC")));
			}

			if (backgroundData != null)
			{
				restoreListPreference(backgroundData, "HONOURBACKGROUNDDATA", StringIds.defaultBackgroundData);
			}

			if (syncOver4G != null)
			{
				// default: every data service except "other"
				int default_setting = 511;
				// Starts from 511 (0x1FF, the nine low bits 1 to 0x100 all set); a missing setting
				// or one that fails to parse keeps this default.
				String setting = am.getUserData(account, "DATASERVICES");

				try
				{
					if (setting != null)
					{
						default_setting = Integer.parseInt(setting);
					}
				}
				catch (NumberFormatException e)
				{
				}
				// Each checkbox reads one bit of the mask: 3G 1, CDMA 2, GPRS 4, WLAN 8, EDGE
				// 0x10, 4G 0x20, Bluetooth 0x40, LAN 0x80, WiMAX 0x100, and "other" the sign bit.
				// For example, a stored 40 (0x28) checks only WLAN and 4G. Only syncOver4G is
				// null-checked, so this block assumes the other nine checkboxes exist whenever it
				// does.
				syncOver4G.setChecked((default_setting & 0x20) == 0x20);
				syncOver3G.setChecked((default_setting & 1) == 1);
				syncOverCdma.setChecked((default_setting & 2) == 2);
				syncOverGprs.setChecked((default_setting & 4) == 4);
				syncOverEdge.setChecked((default_setting & 0x10) == 0x10);
				syncOverWlan.setChecked((default_setting & 8) == 8);
				syncOverBluetooth.setChecked((default_setting & 0x40) == 0x40);
				syncOverLan.setChecked((default_setting & 0x80) == 0x80);
				syncOverWimax.setChecked((default_setting & 0x100) == 0x100);
				// As an int, 0x80000000 equals Integer.MIN_VALUE, so the masked result is compared
				// against that negative value.
				syncOverOther.setChecked((default_setting & 0x80000000) == Integer.MIN_VALUE);
			}

			// Read back only above API level 7; on older levels the list keeps the value it got
			// from the XML.
			if (syncInterval != null && Build.VERSION.SDK_INT > 7)
			{
				syncInterval.setValue(am.getUserData(account, "SYNCINTERVAL"));
			}
		}

		// set the change listener and update the entries of our list preferences
		if (readOnly != null)
		{
			readOnly.setOnPreferenceChangeListener(changeListener);
		}

		if (httpProxyHost != null)
		{
			httpProxyHost.setOnPreferenceChangeListener(changeListener);
			// The listener updates summaries only on later changes, so the current values are
			// copied into the summaries here once.
			httpProxyHost.setSummary(httpProxyHost.getText());
		}

		if (proxyType != null)
		{
			proxyType.setOnPreferenceChangeListener(changeListener);
			proxyType.setSummary(proxyType.getEntry());
		}

		if (socketTimeout != null)
		{
			socketTimeout.setOnPreferenceChangeListener(changeListener);
			socketTimeout.setSummary(socketTimeout.getText());
		}

		if (conflictPolicy != null)
		{
			conflictPolicy.setOnPreferenceChangeListener(changeListener);
			conflictPolicy.setSummary(conflictPolicy.getEntry());
			// Reads readOnly without a null check, so a layout that has conflict_policy must also
			// have read_only. This sets the starting enabled state that the change listener
			// toggles afterwards.
			conflictPolicy.setEnabled(!readOnly.isChecked());
		}

		if (syncInterval != null)
		{
			syncInterval.setOnPreferenceChangeListener(changeListener);
			syncInterval.setSummary(syncInterval.getEntry());
		}

		if (groupType != null)
		{
			groupType.setOnPreferenceChangeListener(changeListener);
			groupType.setSummary(groupType.getEntry());
		}
		if (backgroundData != null)
		{
			backgroundData.setOnPreferenceChangeListener(changeListener);
			backgroundData.setSummary(backgroundData.getEntry());
		}
	}


	@Override
	public void onDestroy()
	{
		// save user settings
		if (account != null)
		{
			// save the values
			if (readOnly != null)
			{
				am.setUserData(account, "RO", String.valueOf(readOnly.isChecked()));
			}

			if (socketTimeout != null)
			{
				am.setUserData(account, "socket_timeout", socketTimeout.getText());
			}

			if (httpProxyHost != null)
			{
				am.setUserData(account, "http_proxy_host", httpProxyHost.getText());
			}

			if (proxyType != null)
			{
				am.setUserData(account, "proxy_type", proxyType.getValue());
			}

			if (strictReadOnly != null)
			{
				am.setUserData(account, "SRO", String.valueOf(strictReadOnly.isChecked()));
			}

			if (usePreemptiveAuth != null)
			{
				am.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(usePreemptiveAuth.isChecked()));
			}

			if (conflictPolicy != null)
			{
				am.setUserData(account, "CONFLICTPOLICY", conflictPolicy.getValue());
			}

			// Saved only while enabled; onCreate disables it when no group_type was stored.
			if (groupType != null && groupType.isEnabled())
			{
				am.setUserData(account, "group_type", groupType.getValue());
			}

			if (syncAuto != null)
			{
				am.setUserData(account, "PERIODICSYNC", String.valueOf(syncAuto.isChecked()));
			}

			if (syncIm != null)
			{
				am.setUserData(account, "sync_im", String.valueOf(syncIm.isChecked()));
			}

			if (syncPhoneticNames != null)
			{
				am.setUserData(account, "sync_phonetic_names", String.valueOf(syncPhoneticNames.isChecked()));
			}

			if (syncRelations != null)
			{
				am.setUserData(account, "sync_relations", String.valueOf(syncRelations.isChecked()));
			}

			if (syncOver4G != null)
			{
				// Rebuilds the mask with the same bit values that onCreate reads. Each checked
				// service adds its bit once, so the adds act like OR. For example, 3G, WLAN and 4G
				// give 1 + 8 + 32 = 41.
				int data_services_setting = 0;

				if (syncOver4G.isChecked())
				{
					data_services_setting += 32;
				}
				if (syncOver3G.isChecked())
				{
					data_services_setting += 1;
				}
				if (syncOverCdma.isChecked())
				{
					data_services_setting += 2;
				}
				if (syncOverGprs.isChecked())
				{
					data_services_setting += 4;
				}
				if (syncOverEdge.isChecked())
				{
					data_services_setting += 16;
				}
				if (syncOverBluetooth.isChecked())
				{
					data_services_setting += 64;
				}
				if (syncOverWimax.isChecked())
				{
					data_services_setting += 256;
				}
				if (syncOverLan.isChecked())
				{
					data_services_setting += 128;
				}
				if (syncOverOther.isChecked())
				{
					// Adding Integer.MIN_VALUE sets the sign bit, so with "other" checked the mask
					// is negative; "other" alone gives -2147483648.
					data_services_setting += Integer.MIN_VALUE;
				}
				if (syncOverWlan.isChecked())
				{
					data_services_setting += 8;
				}

				// Stored as a decimal string, which Integer.parseInt in onCreate reads back;
				// negative masks keep their sign.
				am.setUserData(account, "DATASERVICES", String.valueOf(data_services_setting));
			}

			if (backgroundData != null)
			{
				am.setUserData(account, "HONOURBACKGROUNDDATA", backgroundData.getValue());
			}

			// Rescheduling happens only when the chosen interval differs from the one already
			// stored, so an unchanged interval leaves existing schedules alone.
			if (syncInterval != null && !syncInterval.getValue().equals(am.getUserData(account, "SYNCINTERVAL")))
			{
				am.setUserData(account, "SYNCINTERVAL", syncInterval.getValue());
				// ECLAIR_MR1 is API level 7 (Android 2.1).
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
				{
					// on Android 2.1 we use AlarmManager
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					// Built with the same context, request code and intent each time, so this
					// PendingIntent matches the one armed earlier, and cancel clears that old
					// alarm before a new one is set.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AutoSyncBroadcastReceiver.class), 0);
					alarmManager.cancel(pendingIntent);
					if (syncAuto.isChecked())
					{
						// The interval string serves as milliseconds both for the first delay and
						// for the repeat: a value of 3600000 first fires an hour from now, then
						// about hourly. The alarm is armed again only while sync_auto is checked.
						alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Long.valueOf(syncInterval.getValue()),
							Long.valueOf(syncInterval.getValue()), pendingIntent);
					}

				}
				else
				{
					// On every other API level the parsed interval goes to SyncScheduler, together
					// with an empty extras bundle.
					SyncScheduler.addPeriodicSync(account, Long.parseLong(syncInterval.getValue()), new Bundle());
				}

			}
		}
		super.onDestroy();
	}

}
