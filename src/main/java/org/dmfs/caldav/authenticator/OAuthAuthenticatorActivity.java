/*
 * Runs the account setup and re-authorization screen for a CalDAV account that signs in with
 * OAuth2 inside a WebView. onCreate builds the OAuth2 request from the auth type, loads its
 * authorization page and hands the WebView to OAuthWebViewClient, while discoverCalendars runs
 * OAuthDiscoveryThread and the static finishLogin helpers replace the progress dialog with an
 * error dialog. Discovered calendars live in parallel lists that showCalendarSelection passes to a
 * multiselect screen (request 2), whose result may open an account-name screen (request 1).
 * finishLogin then writes the account, its calendars and task lists, sync flags and periodic
 * syncs. The flow state is saved and restored across activity recreation.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import external.android.provider.ProviderConstants;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.caldav.lib.ResourceIds;
import org.dmfs.caldav.lib.Strings;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.entities.EventStore;
import org.dmfs.log.Logger;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.dmfs.sync.SyncScheduler;
import org.dmfs.tasks.TaskStore;
import org.dmfs.util.CodecUtils;

public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{


	// constants for dialogs
	final static int PROGRESS_DIALOG = 1;
	/**
	 * Dialog ids 2, 3, 4 and 6 are used as literals: 2 bad credentials, 3 unauthorized, 4
	 * incompatible server and 6 other error, all built by one branch of onCreateDialog.
	 */
	final static int UNKNOWN_CERT_DIALOG = 5;
	// default calendar colors as ARGB values
	public final static int colorPalette[] = { 0xFFC00000, 0xFF00C000, 0xFF0000C0, 0xFFC0C000, 0xFF00C0C0, 0xFFC000C0, 0xFF804000, 0xFF008040, 0xFF400080,
		0xFF800040, 0xFF408000, 0xFF004080, 0xFF800000, 0xFF008000, 0xFF000080, 0xFF808000, 0xFF800080, 0xFF008080, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
		0xFFFF8000, 0xFF80FF00, 0xFF8000FF, 0xFFFF0080, 0xFF00FF80, 0xFF0080FF };
	/**
	 * Sent as the initial "rw" choice to GetAccountNameActivity.
	 */
	private final static boolean readWriteDefault = ProviderConstants.WRITABLE;
	private final static Pattern ipAddressPattern = Pattern
		.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");
	final static Pattern mailtoPattern = Pattern.compile("mailto:(.*)");
	OAuth2Secret oauthSecret;
	/**
	 * Certificate shown in the unknown-certificate dialog; when null the dialog shows a fallback
	 * text instead of subject, issuer and fingerprint.
	 */
	X509Certificate sslCertificate;
	/**
	 * Setup options held as "true"/"false" strings; they come from the intent defaults, from
	 * SetupOptionsActivity (request 3) or from saved state.
	 */
	Bundle options;
	/**
	 * When non-null it is encoded into the account's CERT user data and into saved state.
	 */
	X509Certificate trustedCertificate = null;
	String serverUrl;
	/**
	 * A null name at start marks a new account; for new accounts it is derived or asked for after
	 * calendar selection.
	 */
	String accountName;
	boolean isNewAccount;
	/**
	 * Picks the OAuth2 flow in onCreate and is stored as the account's authtoken_type.
	 */
	String authType;
	private WebView webView;
	OAuth2Client authFlow;
	OAuth2AuthToken authToken;

	/**
	 * Per-calendar bundles keyed by calendar URL, each read for "components".
	 */
	Bundle calendarData;

	// List of all available calendars
	Map<String, String> calendarMap;
	/**
	 * Calendar lists are parallel and indexed by discovery position: finishLogin pairs name, color
	 * and selection with calendarUrls by index i, so the selection screen must return them in the
	 * same order and length.
	 */
	ArrayList<String> calendarNames = new ArrayList<>();
	ArrayList<String> calendarUrls = new ArrayList<>();
	ArrayList<String> calendarSummaries = new ArrayList<>();
	/**
	 * Holds indices into the calendar lists, not URLs; finishLogin uses contains(i) to pass each
	 * calendar's selection flag.
	 */
	ArrayList<Integer> selectedKeys = new ArrayList<>();
	ArrayList<Integer> calendarColors = new ArrayList<>();

	Thread loginThread = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread.
	 */
	Handler handler = new Handler();

	/**
	 * Only ever turned on here: the name screen can set it, nothing shown resets it, and
	 * finishLogin stores it as RO.
	 */
	private boolean readOnly = false;
	/**
	 * Cleared when the user edited a color or name, which makes finishLogin store
	 * sync_color_and_name as false.
	 */
	private boolean updateColorOrName = true;

	private String userName;
	private AccountManager accountManager;

	String errorMessage = null;

	/**
	 * Hex SHA-1 digest of the DER encoding, bytes joined with ":"; any failure yields an empty
	 * string so the certificate dialog can still be built.
	 */
	private static String sha1Fingerprint(X509Certificate cert)
	{
		String result = "";
		try
		{
			result = CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{

		}
		return result;
	}
	

	/**
	 * Splits the distinguished name on commas and concatenates the value of every part starting
	 * with CN=, cn= or Cn=; for "CN=host,O=Org" it returns "host", and with no such part it
	 * returns "".
	 */
	private static String commonName(X500Principal x500)
	{
		String dn = x500.getName();
		String[] parts = dn.split(",");
		String name = "";
		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				name += part.substring(3);
			}
		}
		return name;
	}

	/**
	 * True only when the tasks package declares at least one content provider and the
	 * tasks_sync_enabled resource parses as true; a missing package gives false.
	 */
	public static boolean isTasksAppInstalled(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		try
		{
			// check if the providers are available...
			if (pm.getPackageInfo("org.dmfs.tasks", PackageManager.GET_PROVIDERS).providers.length > 0)
			{
				// ...and if task syncing is enabled
				return Boolean.parseBoolean(ctx.getString(Strings.tasks_sync_enabled));
			}
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			return false;
		}
		return false;
	}

	/**
	 * Exact, case-sensitive comparison of the name among accounts of the given type.
	 */
	private boolean hasAccount(String name, String accountType)
	{
		Account[] accounts = accountManager.getAccountsByType(accountType);
		for (Account account : accounts)
		{
			if (account.name.equals(name))
			{

				return true;
			}

		}
		return false;

	}

	final void finishLogin()
	{
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "finishLogin()");
		boolean tasksEnabled = isTasksAppInstalled(this);
		boolean calendarSyncEnabled = isCalendarSyncEnabled(this);

		final Account account = new Account(accountName, AuthenticatorHelper.getAccountType(this));
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "account created");
		if (isNewAccount)
		{

			Bundle userData = new Bundle();
			// The first discovered URL, regardless of selection, becomes the account URL, so the
			// calendar lists must not be empty here.
			userData.putString("URL", calendarUrls.get(0));

			// Options are parsed with Boolean.parseBoolean, so a missing or non-"true" value means
			// off.
			userData.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			userData.putString("HOST", serverUrl);
			// check if preemptiv Auth has to be forced.
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{

				userData.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{

				userData.putString("enforce_dtend", "true");
			}
			userData.putString("USER", userName);
			userData.putString("VERSION", "1");
			userData.putString("RO", Boolean.toString(readOnly));
			if (trustedCertificate != null)
			{
				userData.putString("CERT", CodecUtils.encodeCertificate(trustedCertificate));
			}
			userData.putString("USER", userName);
			userData.putString("PERIODICSYNC", "true");
			userData.putString("long_term_sync", "true");
			userData.putString("SYNCINTERVAL", getString(Strings.default_sync_interval));
			userData.putString("long_term_sync_interval", getString(Strings.default_long_term_sync_interval));
			userData.putString("SYNCRANGEPAST", getString(Strings.default_sync_range_past));
			userData.putString("SYNCRANGEFUTURE", getString(Strings.default_sync_range_future));
			userData.putString("long_term_sync_range_past", getString(Strings.default_long_term_sync_range_past));
			userData.putString("long_term_sync_range_future", getString(Strings.default_long_term_sync_range_future));
			userData.putString("sync_attendees",getString(Strings.default_sync_attendees));
			userData.putString("authtoken_type", authType);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "add account ");
			accountManager.addAccountExplicitly(account, Obfuscators.INSTANCE.obfuscate(this, oauthSecret.serialize()), userData);
			accountManager.setUserData(account, "URL", calendarUrls.get(0));
			accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			accountManager.setUserData(account, "HOST", serverUrl);
			// check if preemptiv Auth has to be forced.
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (trustedCertificate != null)
			{
				String encoded = CodecUtils.encodeCertificate(trustedCertificate);
				accountManager.setUserData(account, "CERT", encoded);
			}
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "SYNCINTERVAL", getString(Strings.default_sync_interval));
			accountManager.setUserData(account, "long_term_sync_interval", getString(Strings.default_long_term_sync_interval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(Strings.default_sync_range_past));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(Strings.default_sync_range_future));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(Strings.default_long_term_sync_range_past));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(Strings.default_long_term_sync_range_future));
			accountManager.setUserData(account, "authtoken_type", authType);
			// The key is written only to disable color and name sync, either after a user edit or
			// when the sync_color_and_name resource is not true; otherwise it is left unset.
			if (!updateColorOrName || !Boolean.parseBoolean(getString(Strings.sync_color_and_name)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(Strings.default_sync_attendees));

			// The event store is built for every new account but committed only when calendar sync
			// is enabled.
			EventStore eventStore = new EventStore(this, accountName, AuthenticatorHelper.getAccountType(this));
			// Stays null unless tasks are enabled; every use below is guarded by tasksEnabled.
			TaskStore tasksStore = null;

			if (tasksEnabled)
			{
				tasksStore = new TaskStore(this, accountName, AuthenticatorHelper.getAccountType(this));
			}
			// Every discovered collection is added, selected or not; selectedKeys only decides the
			// boolean passed for index i, and calendarData must hold a bundle for each URL.
			for (int i = 0; i < calendarNames.size(); ++i)
			{
				String url = calendarUrls.get(i);
				Bundle info = calendarData.getBundle(url);
				ArrayList<String> components = info.getStringArrayList("components");

				// A collection becomes a calendar when it lists no components, VEVENT, or only
				// VTIMEZONE; for example ["VTODO"] gives only a task list and ["VEVENT","VTODO"]
				// gives both.
				if (calendarSyncEnabled
					&& (components == null || components.size() == 0 || components.contains("VEVENT") || (components.contains("VTIMEZONE") && components.size() == 1)))
				{
					eventStore.addCalendar(calendarNames.get(i), url, calendarColors.get(i), selectedKeys.contains(i));
				}
				if (tasksEnabled
					&& (components == null || components.size() == 0 || components.contains("VTODO") || (components.contains("VTIMEZONE") && components.size() == 1)))
				{
					tasksStore.addTaskList(calendarNames.get(i), url, calendarColors.get(i), selectedKeys.contains(i));
				}

			}
			if (calendarSyncEnabled)
			{
				eventStore.commit();
			}
			if (tasksEnabled)
			{
				tasksStore.commit();
			}
			accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(this, oauthSecret.serialize()));

		}
		else
		{
			accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(this, oauthSecret.serialize()));
		}
		ContentResolver.setSyncAutomatically(account, ProviderConstants.AUTHORITY, calendarSyncEnabled);		
		// A disabled calendar authority gets 0, not syncable; the task authority stays unknown
		// (-1), so the initialization sync of TaskSyncAdapter adds the task lists later.
		ContentResolver.setIsSyncable(account, ProviderConstants.AUTHORITY, calendarSyncEnabled ? 1 : 0);

		// The second authority is synced automatically only with tasks enabled, and is marked
		// syncable (1) or left unknown (-1).
		ContentResolver.setSyncAutomatically(account, "com.fruux.android", tasksEnabled);
		ContentResolver.setIsSyncable(account, "com.fruux.android", tasksEnabled ? 1 : -1);
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "set sync auto");

		// These extras become both the authenticator result and the activity result.
		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthenticatorHelper.getAccountType(this));
		// The first periodic sync uses the default interval and an empty bundle; the long-term
		// one, only for the calendar authority, carries sync_window=long_term. Both intervals are
		// parsed with Long.valueOf, so a non-numeric resource throws NumberFormatException.
		Bundle data = new Bundle();
		SyncScheduler.addPeriodicSync(account, Long.valueOf(getString(Strings.default_sync_interval)), data);
		if (calendarSyncEnabled)
		{
			data.putString("sync_window", "long_term");
			SyncScheduler.addPeriodicSync(account, Long.valueOf(getString(Strings.default_long_term_sync_interval)), data, ProviderConstants.AUTHORITY);
		}
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		Toast.makeText(this, getString(Strings.account_added), Toast.LENGTH_LONG).show();
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "finish");
		finish();
	}

	/**
	 * True only when the calendar_sync_enabled resource equals "true", ignoring case.
	 */
	public static boolean isCalendarSyncEnabled(Context context)
	{
		return Boolean.parseBoolean(context.getString(Strings.calendar_sync_enabled));
	}

	/**
	 * Does nothing when no calendars were found, leaving the current dialog in place. The result
	 * arrives as request 2; the "next" button reads "finish" when the default account name is
	 * used, because no name screen follows, and at least one calendar must be selected.
	 */
	final void showCalendarSelection()
	{
		if (calendarMap.size() > 0)
		{
			removeDialog(PROGRESS_DIALOG);
			Intent i = new Intent(getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(Strings.select_calendars_title));
			i.putExtra("back", getString(Strings.back_button));
			i.putExtra("next", (Boolean.parseBoolean(getString(Strings.use_default_account_name)) ? getString(Strings.finish_button) : getString(Strings.next_button)));
			i.putExtra("multiselect", true);
			i.putExtra("allowmodify", true);
			i.putExtra("editcolor", true);
			i.putExtra("showsummary", true);
			i.putExtra("showcolors", true);
			i.putExtra("minsel", 1);
			i.putExtra("select_all", Boolean.parseBoolean(getString(Strings.select_all_calendars)));
			i.putStringArrayListExtra("names", calendarNames);
			i.putIntegerArrayListExtra("keys", selectedKeys);
			i.putIntegerArrayListExtra("colors", calendarColors);
			i.putStringArrayListExtra("summaries", calendarSummaries);
			startActivityForResult(i, 2);
		}
	}

	/**
	 * Each call starts a new OAuthDiscoveryThread and replaces the loginThread reference.
	 */
	public final void discoverCalendars(String user)
	{
		loginThread = new OAuthDiscoveryThread(this, user);
		loginThread.start();
	}

	// called from the login and dialog helpers of this activity
	static void finishLoginIncompatible(OAuthAuthenticatorActivity activity)
	{
		activity.removeDialog(PROGRESS_DIALOG);
		activity.showDialog(4);
	}

	/**
	 * Any exception from the dialog calls is swallowed, so a failure to show the dialog leaves the
	 * screen unchanged.
	 */
	static void finishLoginBadCredentials(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(PROGRESS_DIALOG);
			activity.showDialog(2);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * For an existing account this still stores the new secret through finishLogin. Only a new
	 * account gets the unauthorized dialog.
	 */
	static void finishLoginUnauthorized(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(PROGRESS_DIALOG);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "unauthorized");
			// An unauthorized result finishes login for an existing account, so its new secret is
			// still stored.
			if (!activity.isNewAccount)
			{
				activity.finishLogin();
			}
			else
			{
				activity.showDialog(3);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Removing the cached dialog first makes onCreateDialog build it again, so the text reflects
	 * the current sslCertificate.
	 */
	static void showUnknownCertificateDialog(OAuthAuthenticatorActivity activity)
	{
		activity.removeDialog(PROGRESS_DIALOG);
		activity.removeDialog(UNKNOWN_CERT_DIALOG);
		activity.showDialog(UNKNOWN_CERT_DIALOG);
	}

	/**
	 * An empty server_filter resource accepts every server; otherwise the result depends on the
	 * response header named by that resource being present on the client.
	 */
	public final boolean matchesFilter(CalDavClient client) throws IOException, DavException, DavSyntaxException
	{
		String filter = getString(Strings.server_filter);
		if (TextUtils.isEmpty(filter))
		{
			return true;
		}
		else
		{
			return (client.getHeader(filter) != null)
				|| (client.isCalDavServer() && (client.getHeader(filter) != null));
		}
	}

	/**
	 * Request 1 is the account-name screen, 2 the calendar selection and 3 the setup options.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// A false "rw" makes the account read-only; read-only from earlier stays on, e.g.
				// readOnly false and rw false gives true.
				accountName = data.getStringExtra("aname");
				readOnly = readOnly || !data.getBooleanExtra("rw", true);
				finishLogin();
			}
			else
			{
				// Leaving the name screen without a result goes back to the calendar selection.
				showCalendarSelection();
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				// Names, selection and colors are replaced from the result, while calendarUrls is
				// kept and matched by index.
				calendarNames = data.getStringArrayListExtra("names");
				selectedKeys = data.getIntegerArrayListExtra("keys");
				calendarColors = data.getIntegerArrayListExtra("colors");
				// Any color or name edit by the user turns color and name sync off in
				// finishLogin.
				updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);
				showDialog(PROGRESS_DIALOG);
				removeDialog(PROGRESS_DIALOG);
				Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "login succeded");
				// URI.create throws IllegalArgumentException for a malformed serverUrl, which must
				// be set by this point.
				URI calendarUrl = URI.create(serverUrl);
				if (userName != null && accountName == null)
				{
					if (!userName.contains("@"))
					{
						if (!TextUtils.isEmpty(getString(Strings.account_domain)))
						{
							accountName = userName + "@" + getString(Strings.account_domain);
						}
						else
						{
							accountName = userName + "@" + calendarUrl.getHost();
						}
					}
					else
					{
						accountName = userName;
					}
				}

				// Without the default-name setting the user confirms the name and write access on
				// request 1; otherwise login finishes at once unless the name is taken.
				if (!Boolean.parseBoolean(getString(Strings.use_default_account_name)))
				{

					Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
					intent.putExtra("aname", accountName);
					intent.putExtra("atype", AuthenticatorHelper.getAccountType(this));
					intent.putExtra("rw", readWriteDefault);
					intent.putExtra("romessage", readOnly);
					startActivityForResult(intent, 1);
				}
				else
				{
					if (!hasAccount(accountName, AuthenticatorHelper.getAccountType(this)))
					{

						finishLogin();
					}
					else
					{

						// A duplicate name ends the activity without setting a result.
						Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}

		}
		else if (requestCode == 3 && resultCode == RESULT_OK)
		{
			// Replaces the whole options bundle with the values edited in SetupOptionsActivity.
			options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");

		}
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            <code>Bundle</code> with the saved state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.accountManager = AccountManager.get(this);
		Intent intent = getIntent();
		serverUrl = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");

		// A missing "accountname" extra marks a new account; with one, finishLogin only stores the
		// new secret.
		isNewAccount = accountName == null;
		authType = intent.getDataString();
		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String providerName = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				this.setTitle(getString(Strings.title_with_provider, providerName));
			}
		}
		// The "auth" value of the defaults picks the OAuth2 flow; without defaults the data does.
		authType = defaults != null ? defaults.getString("auth") : authType;
		Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", authType);
		webView = new WebView(this);
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);

		try
		{
			// Any failure to build the flow is only logged; authFlow stays null and the check
			// below ends the activity.
			authFlow = new OAuth2(this, authType).createAuthRequest();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();

		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		if (authFlow == null)
		{
			Toast.makeText(this, getString(Strings.other_error_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The string returned by resolve(null) is the page loaded in the WebView; a failure to get
		// it also ends the activity.
		authFlow.authenticate("http://localhost:9832");
		String url = null;
		try
		{
			url = authFlow.resolve(null);
		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		if (url == null)
		{
			Toast.makeText(this, getString(Strings.other_error_message), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		webView.loadUrl(url);
		webView.setWebViewClient(new OAuthWebViewClient(this));
		// Defaults and userName are read only on a fresh start; after recreation
		// onRestoreInstanceState, which runs after onCreate, restores them.
		if (savedInstanceState == null)
		{
			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				options = new Bundle();
			}

			// Options are kept as "true"/"false" strings because finishLogin reads them with
			// Boolean.parseBoolean, and a missing key would count as false.
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(Strings.default_preemptive_auth));
			}
			// An enforce_dtend value in the defaults is used for convergence_workaround only when
			// convergence_workaround itself is absent.
			if (!options.containsKey("convergence_workaround"))
			{
				// An enforce_dtend value in the defaults is taken over as convergence_workaround,
				// which finishLogin writes back under enforce_dtend.
				if (options.containsKey("enforce_dtend"))
				{
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				}
				else
				{
					options.putString("convergence_workaround", getString(Strings.default_convergence_workaround));
				}
			}

			userName = intent.getStringExtra("username");

		}

	}

	/**
	 * The progress dialog is cancelable through OAuthCancelListener; ids 2, 3, 4 and 6 share one
	 * error builder whose OK button uses OAuthDialogIgnoreListener; id 5 shows the certificate
	 * with yes to OAuthRetryDialogListener and no to OAuthDialogDismissListener; any other id
	 * gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(Strings.progress_message));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new OAuthCancelListener(this));
				break;
			case 2:
			case 3:
			case 4:
			case 6:

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(Strings.error_title))
					.setIcon(android.R.drawable.ic_dialog_alert);
				String message = null;
				switch (id)
				{
					case 2:
						message = getString(Strings.bad_credentials_message);
						break;
					case 3:
						message = getString(Strings.unauthorized_message);
						break;
					case 4:
						message = getString(Strings.incompatible_message);
						break;
					case 6:
						message = getString(Strings.other_error_message);
						break;
				}
				dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, new OAuthDialogIgnoreListener(this)).create();
				break;
			case UNKNOWN_CERT_DIALOG:

				String certText = "Could not retrieve certificate.";

				if (this.sslCertificate != null)
				{
					X509Certificate cert = this.sslCertificate;
					certText = "";
					if (cert != null)
					{
						// Shows subject and issuer common names and the colon-separated SHA-1
						// fingerprint, each after its label.
						certText = new StringBuilder(getString(Strings.cert_subject_label)).append(commonName(cert.getSubjectX500Principal())).append("\n\n")
							.append(getString(Strings.cert_issuer_label)).append(commonName(cert.getIssuerX500Principal())).append("\n\n").append(getString(Strings.cert_fingerprint_label))
							.append(sha1Fingerprint(cert)).toString();
					}

				}
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(Strings.unknown_cert_title))
					.setMessage(getString(Strings.unknown_cert_message) + certText)
					.setPositiveButton(android.R.string.yes, new OAuthRetryDialogListener(this))
					.setNegativeButton(android.R.string.no, new OAuthDialogDismissListener(this)).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(ResourceIds.resourceId, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Opens the setup options with the current bundle; the edited values return on request 3.
		if (item.getItemId() == ViewIds.menu_setup_options)
		{

			Intent intent = new Intent(this, SetupOptionsActivity.class);
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent, 3);
			return true;
		}

		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Keys must match those written in onSaveInstanceState; a missing options bundle becomes an
	 * empty one.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}
		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarSummaries = savedInstanceState.getStringArrayList("_descriptions");
		selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		userName = savedInstanceState.getString("_user");
		serverUrl = savedInstanceState.getString("murl");
		calendarData = savedInstanceState.getBundle("_caldata");
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);
		authToken = (org.dmfs.android.authenticator.secrets.OAuth2AuthToken) savedInstanceState.getParcelable("authToken");
		oauthSecret = (org.dmfs.android.authenticator.secrets.OAuth2Secret) savedInstanceState.getParcelable("authSecret");
		// Unparceled secrets get this activity reattached as their context before use.
		if (authToken != null)
		{
			authToken.setContext(this);
		}
		if (oauthSecret != null)
		{
			oauthSecret.setContext(this);
		}
		trustedCertificate = CodecUtils.decodeCertificate(savedInstanceState.getString("_cert"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("_options", this.options);
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColors);
		outState.putStringArrayList("_descriptions", calendarSummaries);
		outState.putIntegerArrayList("_selected", selectedKeys);
		outState.putString("murl", serverUrl);
		outState.putString("_user", userName);
		outState.putBundle("_caldata", calendarData);
		outState.putBoolean("_update_color_or_names", updateColorOrName);
		outState.putParcelable("authToken", authToken);
		outState.putParcelable("authSecret", oauthSecret);
		// The certificate is saved only when present.
		if (trustedCertificate != null)
		{
			outState.putString("_cert", CodecUtils.encodeCertificate(trustedCertificate));
		}

	}
}
