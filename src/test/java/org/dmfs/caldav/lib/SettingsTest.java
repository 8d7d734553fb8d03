package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import external.android.provider.ProviderConstants;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.caldav.authenticator.AuthenticatorActivityTest;
import org.dmfs.caldav.syncadapter.SyncTriggerHelperService;
import org.dmfs.entities.CalendarEntity;
import org.dmfs.entities.EventStore;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;


/**
 * The settings screens and the automatic sync triggers of a CalDAV account.
 */
@RunWith(HostTestRunner.class)
public class SettingsTest
{
	private Application context;

	private AccountManager accountManager;

	private Account account;


	@Before
	public void addAccount()
	{
		context = RuntimeEnvironment.getApplication();
		accountManager = AccountManager.get(context);
		account = new Account("test@127.0.0.1", AuthenticatorHelper.getAccountType(context));
		Bundle userData = new Bundle();
		// 900000 ms is 15 minutes, which the interval preference shows as its summary below.
		userData.putString("SYNCINTERVAL", "900000");
		userData.putString("PERIODICSYNC", "true");
		userData.putString("RO", "false");
		accountManager.addAccountExplicitly(account, null, userData);
		ContentResolver.setSyncAutomatically(account, ProviderConstants.AUTHORITY, true);
		// Lists a sync adapter for this authority and the account's type in Robolectric's
		// ContentResolver, used by the sync status checks below.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(ProviderConstants.AUTHORITY, account.type, true, true) });
	}


	@Test
	public void accountSettingsShowAndStoreTheAccountsValues()
	{
		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent().putExtra("account", account)).setup();
		AccountPreferenceEditor editor = controller.get();
		ListPreference interval = (ListPreference) editor.findPreference("syncinterval");
		assertEquals("900000", interval.getValue());
		assertEquals("15 minutes", interval.getSummary());

		((CheckBoxPreference) editor.findPreference("read_only")).setChecked(true);
		// The user data is read only after pause, stop and destroy. RO then reads "true", while
		// SYNCINTERVAL keeps "900000".
		controller.pause().stop().destroy();
		assertEquals("true", accountManager.getUserData(account, "RO"));
		assertEquals("900000", accountManager.getUserData(account, "SYNCINTERVAL"));
	}


	@Test
	public void setupOptionsReturnTheirValues()
	{
		Bundle values = new Bundle();
		values.putString("preemptive_auth", "true");
		SetupOptionsActivity options = Robolectric.buildActivity(SetupOptionsActivity.class,
			new Intent().putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", values)).setup().get();
		assertTrue(((CheckBoxPreference) options.findPreference("preemptive_auth")).isChecked());
		// Going back sets the result, which returns the values under the same extra key they came
		// in with.
		options.onBackPressed();
		Bundle result = shadowOf(options).getResultIntent().getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
		assertEquals("true", result.getString("preemptive_auth"));
		// fake_ios_user_agent was never passed in but still comes back as "false", so the result
		// holds values that were not in the input.
		assertEquals("false", result.getString("fake_ios_user_agent"));
	}


	@Test
	public void globalSettingsShowOrAddAnAccount()
	{
		GlobalSettingsEditor editor = Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get();
		assertNotNull(editor.findPreference("go_to_accounts"));
		assertEquals(context.getString(StringIds.settingsTitle), editor.getTitle());

		// without an account it starts adding one and closes
		accountManager.removeAccountExplicitly(account);
		// With the only account removed, the screen finishes during setup itself.
		assertTrue(Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get().isFinishing());
	}


	@Test
	public void editCalendarsRenamesACalendar() throws Exception
	{
		ProviderStandIn.register();
		RadicaleServer server = RadicaleServer.start(false);
		try
		{
			server.mkcalendar("test/work/", "Work", "#ff0000");
			// a freshly set-up account, with no token cached: the list gets its token from the account authenticator
			accountManager.removeAccountExplicitly(account);
			// Replaces the fixture's account with one that has really been set up, with Work left
			// selected.
			account = AuthenticatorActivityTest.setUpAccount(server.url(), multiselect -> multiselect.onNextClick(null));
			EventStore store = new EventStore(context, account.name, account.type);

			EditCalendarsActivity activity = Robolectric.buildActivity(EditCalendarsActivity.class, new Intent().putExtra("account", account)).setup()
				.get();
			// Both conditions together mean the adapter exists and the remote list has finished
			// loading.
			AuthenticatorActivityTest.waitFor(() -> activity.calendarAdapter != null && activity.remoteCalendarLoader == null);
			assertEquals(1, activity.calendarAdapter.getCount());
			assertEquals("Work", ((CalendarItem) activity.calendarAdapter.getItem(0)).getDisplayName());

			// Item id 2 on row 0, the only calendar.
			AuthenticatorActivityTest.contextItem(activity, 2, 0);
			AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(rename).getView()).setText("Office");
			rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the posts from the dialog's click before OK is pressed, so the rename is
			// applied first.
			shadowOf(Looper.getMainLooper()).idle();
			activity.onOkClick(null);
			AuthenticatorActivityTest.waitFor(activity::isFinishing);
			// Read through EventStore, so the new name must have reached the calendar store, not
			// just the list.
			CalendarEntity[] calendars = store.getCalendars();
			assertEquals("Office", calendars[0].displayName);
		}
		finally
		{
			server.stop();
		}
	}


	@Test
	public void longTermSyncRequestsTheLongTermWindow()
	{
		Robolectric.buildActivity(LongTermSyncActivity.class, new Intent().putExtra("account", account)).setup();
		// Only the extras of the latest sync request are checked; they must ask for the long_term
		// window.
		assertEquals("long_term", ShadowContentResolver.getStatus(account, ProviderConstants.AUTHORITY).syncExtras.getString("sync_window"));
		assertEquals(context.getString(StringIds.longTermSyncStarted), ShadowToast.getTextOfLatestToast());
	}


	@Test
	public void triggersRequestTheirSync() throws Exception
	{
		// The boot broadcast is limited to this app's package; it must start
		// SyncTriggerHelperService and schedule an alarm.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SyncTriggerHelperService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf((android.app.AlarmManager) context.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm());

		// the alarm of an account that has no periodic sync
		context.sendBroadcast(new Intent(context, org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		// The AutoSyncBroadcastReceiver broadcast makes this the first sync request counted for
		// the account.
		assertEquals(1, ShadowContentResolver.getStatus(account, ProviderConstants.AUTHORITY).syncRequests);

		// screen on
		accountManager.setUserData(account, "sync_on_display_on", "true");
		// The service is created directly so that it is running when the screen-on broadcast is
		// sent.
		Robolectric.buildService(SyncTriggerHelperService.class).create();
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// The request may come from another thread, so the count is polled for up to 100 × 50 ms.
		// The second request is the one triggered by screen on.
		for (int i = 0; i < 100 && ShadowContentResolver.getStatus(account, ProviderConstants.AUTHORITY).syncRequests < 2; ++i)
		{
			Thread.sleep(50);
		}
		assertTrue(ShadowContentResolver.getStatus(account, ProviderConstants.AUTHORITY).syncExtras.getBoolean("REQUESTAUTOSYNC"));
		assertEquals(2, ShadowContentResolver.getStatus(account, ProviderConstants.AUTHORITY).syncRequests);
	}
}
