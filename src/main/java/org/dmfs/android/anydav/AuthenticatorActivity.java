/*
 * Drives the sign-in flow that creates or updates a sync account for a calendar, task and contacts
 * server. onCreate fills the form from intent extras. onOkClick normalises the URL, shows progress
 * dialog 1 and starts a discovery thread. selectCalendars and selectAddressBook then open
 * selection screens whose answers come back through onActivityResult under request codes 2 and 4.
 * finishLogin stores the account, its user data, its collections and its sync settings, then hands
 * off to a follow-up screen. Results are passed between steps through shared fields, which
 * onSaveInstanceState and onRestoreInstanceState carry across recreation.
 */
package org.dmfs.android.anydav;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.carddav.authenticator.UrlLabelResolver;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.entities.EventStore;
import org.dmfs.log.Logger;
import org.dmfs.sync.SyncScheduler;
import org.dmfs.tasks.TaskStore;
import org.dmfs.util.CodecUtils;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import external.android.provider.ProviderConstants;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
{

	/**
	 * Color palette.
	 */
	public final static int[] colorPalette = { 0xffc00000, 0xff00c000, 0xff0000c0, 0xffc0c000, 0xff00c0c0, 0xffc000c0, 0xff804000, 0xff008040,
		0xff400080, 0xff800040, 0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080, 0xffff0000, 0xff00ff00,
		0xff0000ff, 0xffff8000, 0xff80ff00, 0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };

	/**
	 * Copied once from ProviderConstants.WRITABLE when the class is initialised.
	 */
	private static final boolean syncFlag = ProviderConstants.WRITABLE;
	/**
	 * Groups 3 to 6 capture the four dotted parts of an IPv4 address, each without its leading
	 * zeros. Group 1 keeps an optional "://" in front, so a replacement with "$1$3$4$5$6" rebuilds
	 * the address without those zeros.
	 */
	private static final Pattern urlPortPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

	/**
	 * Group 1 captures everything after the "mailto:" prefix.
	 */
	static final Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

	/**
	 * String-valued setup options such as "fake_ios_user_agent", "preemptive_auth" and
	 * "convergence_workaround". All values are parsed with Boolean.parseBoolean, so any value
	 * other than "true" (ignoring case) counts as false.
	 */
	Bundle options;

	/**
	 * Keyed by calendar URL; each value is a Bundle read for "displayname" and a "components"
	 * string list. finishLogin needs an entry for every URL in urls.
	 */
	Bundle calendarData;
	/**
	 * Keys are address book URLs and values are their display names; selectAddressBook branches on
	 * how many entries there are.
	 */
	Bundle addressBooks;

	private AccountManager accountManager;

	EditText urlField;
	CheckBox sslCheckBox;

	private EditText usernameField;
	private EditText passwordField;

	/**
	 * True when the intent carries no "accountname" extra. Only then are the URL and username
	 * taken from the form, and only then is a new account added with its user data and
	 * collections.
	 */
	boolean createAccount;

	/**
	 * Starts as the intent's data string and is written to the "authtoken_type" user data.
	 */
	private String authTokenType;

	String accountName;
	String url;
	private String addressBookUrl;
	String username;
	String password;
	/**
	 * Only its size is read here, as the gate for calendar selection.
	 */
	Map serverResources;
	/**
	 * The certificate shown in the certificate dialog (id 5). The separate certificate field below
	 * is the one stored with the account and in saved state.
	 */
	X509Certificate serverCertificate;

	/**
	 * Holds whichever discovery thread was started last; each start replaces the reference.
	 */
	Thread loginThread = null;
	Handler handler = new Handler();
	/**
	 * Set from the inverse of the "rw" extra and stored as the "RO" user data.
	 */
	private boolean readOnly = false;
	/**
	 * Cleared when the calendar picker reports an edited colour or name. When false, finishLogin
	 * stores "sync_color_and_name" as "false".
	 */
	private boolean updateColorOrNames = true;
	X509Certificate certificate = null;

	/**
	 * names, urls, colors and summaries are parallel lists: index k in each describes the same
	 * calendar. selectedKeys holds the indexes of the checked entries.
	 */
	ArrayList names = new ArrayList<String>();
	ArrayList urls = new ArrayList<String>();
	/**
	 * Index-aligned with the names shown in the address book picker, so the returned "key" index
	 * picks the URL.
	 */
	private ArrayList addressBookUrls = new ArrayList<String>();
	ArrayList summaries = new ArrayList<String>();
	ArrayList selectedKeys = new ArrayList<Integer>();
	ArrayList colors = new ArrayList<Integer>();
	String selectedAccountName = null;


	/**
	 * Copies a map of strings into a {@link Bundle}, returns <code>null</code> if the map is <code>null</code>.
	 */
	static Bundle mapToBundle(Map map)
	{
		// Every value is cast to String, so a map holding a non-string value throws
		// ClassCastException.
		if (map != null)
		{
			Bundle bundle = new Bundle();
			for (String key : (Set<String>) map.keySet())
			{
				bundle.putString(key, (String) map.get(key));
			}
			return bundle;
		}
		return null;
	}


	private static String fingerprint(X509Certificate certificate)
	{
		String fplocal = "";
		try
		{
			// SHA1 over the DER-encoded certificate, as hex bytes joined by ":". Any exception
			// leaves the empty string as the result.
			fplocal = CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
		}
		return fplocal;
	}


	private static String commonName(X500Principal principal)
	{
		String cn = "";
		// Every comma-separated part starting with a CN prefix is appended. For example
		// "CN=host.example,O=Org" yields "host.example", and a name with no CN part yields "".
		String[] parts = principal.getName().split(",");
		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				cn += part.substring(3);
			}
		}
		return cn;
	}


	public static boolean isBooleanSettingTrue(Context context)
	{
		// Parses the SYNC_EVENTS string resource; only "true" (ignoring case) gives true.
		return Boolean.parseBoolean(context.getString(Strings.SYNC_EVENTS));
	}


	final void finishLogin()
	{
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "finishLogin()");

		// These three flags decide which stores are filled and which authorities are made syncable
		// further down.
		boolean tasksEnabled = org.dmfs.caldav.authenticator.AuthenticatorActivity.isTaskSyncEnabled(this);

		boolean eventsEnabled = isBooleanSettingTrue(this);

		boolean contactsEnabled = Boolean.parseBoolean(getString(Strings.SYNC_CONTACTS));

		Account account = new Account(accountName, AuthenticatorHelper.getAccountType(this));
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "account created");

		// The username and password are combined into one encoded secret, used both when adding
		// the account and for the password set after the if block.
		String encodedPassword = new UserCredentialsSecret(this, username, password).toString();

		// When the server URL contains this host, the token type taken from the intent is replaced
		// by a fixed value before it is stored.
		if (url.contains("caldav.icloud.com"))
		{
			// iCloud uses a special auth token type
			authTokenType = "mmeauthtoken:";
		}

		// Everything up to the password update runs only for a new account. An existing account
		// gets only its password and sync settings refreshed.
		if (createAccount)
		{
			Bundle bundle = new Bundle();
			// urls must be non-empty here, since the first calendar URL is stored as the account
			// "URL".
			bundle.putString("URL", (String) urls.get(0));
			bundle.putString("fake_user_agent",
				Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			bundle.putString("HOST", url);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				bundle.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				bundle.putString("enforce_dtend", "true");
			}
			bundle.putString("USER", username);
			bundle.putString("VERSION", "1");
			bundle.putString("RO", Boolean.toString(readOnly));
			if (certificate != null)
			{
				bundle.putString("CERT", CodecUtils.encodeCertificate(certificate));
			}
			bundle.putString("USER", username);
			bundle.putString("PERIODICSYNC", "true");
			bundle.putString("long_term_sync", "true");
			bundle.putString("SYNCINTERVAL", getString(Strings.SYNC_INTERVAL));
			bundle.putString("long_term_sync_interval", getString(Strings.LONG_TERM_SYNC_INTERVAL));
			bundle.putString("SYNCRANGEPAST", getString(Strings.SYNC_RANGE_PAST));
			bundle.putString("SYNCRANGEFUTURE", getString(Strings.SYNC_RANGE_FUTURE));
			bundle.putString("long_term_sync_range_past", getString(Strings.LONG_TERM_SYNC_RANGE_PAST));
			bundle.putString("long_term_sync_range_future", getString(Strings.LONG_TERM_SYNC_RANGE_FUTURE));
			bundle.putString("sync_attendees", getString(Strings.SYNC_ATTENDEES));
			bundle.putString("authtoken_type", authTokenType);

			// make the ungrouped contacts of this account visible and synced
			ContentValues groupValues = new ContentValues();
			groupValues.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
			groupValues.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
			groupValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			groupValues.put(ContactsContract.Settings.SHOULD_SYNC, 1);
			getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, groupValues);

			// Later puts on the same key replace earlier ones. For example, SYNCINTERVAL first
			// gets the SYNC_INTERVAL resource and is then overwritten with "86400000", which is
			// the value the bundle ends up holding.
			bundle.putString("address_book_url", addressBookUrl);
			bundle.putString("USER", username);
			bundle.putString("RO", Boolean.toString(readOnly));
			bundle.putString("SYNCINTERVAL", "86400000");
			bundle.putString("sync_im", "true");
			bundle.putString("sync_relations", "true");
			bundle.putString("socket_timeout", getString(Strings.SOCKET_TIMEOUT));
			bundle.putString("sync_phonetic_names", "true");
			if (certificate != null)
			{
				bundle.putString("CERT", CodecUtils.encodeCertificate(certificate));
			}
			bundle.putString("USER", username);
			bundle.putString("group_type", getString(Strings.GROUP_TYPE));
			if ("true".equals(getString(Strings.PREEMPTIVE_AUTH)))
			{
				bundle.putString("PREEMPTIVEAUTH", "true");
			}

			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "add account");
			bundle.putString("PERIODICSYNC", "true");

			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "add account ");

			// The bundle becomes the account's initial user data. The setUserData calls below
			// write the keys again, and the last write of each key stays.
			accountManager.addAccountExplicitly(account, encodedPassword, bundle);

			accountManager.setUserData(account, "URL", (String) urls.get(0));
			accountManager.setUserData(account, "fake_user_agent",
				Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			accountManager.setUserData(account, "HOST", url);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}
			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (certificate != null)
			{
				String encodedCert = CodecUtils.encodeCertificate(certificate);
				accountManager.setUserData(account, "CERT", encodedCert);
			}
			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "SYNCINTERVAL", getString(Strings.SYNC_INTERVAL));
			accountManager.setUserData(account, "long_term_sync_interval", getString(Strings.LONG_TERM_SYNC_INTERVAL));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(Strings.SYNC_RANGE_PAST));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(Strings.SYNC_RANGE_FUTURE));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(Strings.LONG_TERM_SYNC_RANGE_PAST));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(Strings.LONG_TERM_SYNC_RANGE_FUTURE));
			accountManager.setUserData(account, "authtoken_type", authTokenType);
			// The flag is written only when false. When both the picker flag and the resource
			// allow it, the key stays unset.
			if (!updateColorOrNames || !Boolean.parseBoolean(getString(Strings.SYNC_COLOR_AND_NAME)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(Strings.SYNC_ATTENDEES));

			EventStore calendarProvider = new EventStore(this, accountName, AuthenticatorHelper.getAccountType(this));
			// The task store exists only when task sync is on. Every use below is guarded by
			// tasksEnabled, so the null is never dereferenced.
			TaskStore taskProvider = tasksEnabled ? new TaskStore(this, accountName, AuthenticatorHelper.getAccountType(this)) : null;
			for (int k = 0; k < names.size(); k++)
			{
				String url = (String) urls.get(k);
				// Each collection URL must have an entry in calendarData; otherwise optionBundle
				// is null and reading its components throws.
				Bundle optionBundle = calendarData.getBundle(url);
				ArrayList<String> supportedComponents = optionBundle.getStringArrayList("components");
				// A collection becomes a calendar when it declares no components, declares VEVENT,
				// or declares exactly VTIMEZONE. For example, ["VTODO"] yields only a task list,
				// while ["VEVENT","VTODO"] yields both a calendar and a task list.
				if (eventsEnabled
					&& (supportedComponents == null || supportedComponents.size() == 0 || supportedComponents.contains("VEVENT") || (supportedComponents
						.contains("VTIMEZONE") && supportedComponents.size() == 1)))
				{
					// selectedKeys.contains(k) boxes k to an Integer, so it compares against the
					// picker's selected indexes.
					calendarProvider.addCalendar(optionBundle.getString("displayname"), url, (Integer) colors.get(k), selectedKeys.contains(k));
				}
				if (tasksEnabled
					&& (supportedComponents == null || supportedComponents.size() == 0 || supportedComponents.contains("VTODO") || (supportedComponents
						.contains("VTIMEZONE") && supportedComponents.size() == 1)))
				{
					taskProvider.addTaskList(optionBundle.getString("displayname"), url, (Integer) colors.get(k), selectedKeys.contains(k));
				}
			}
			// Collections are queued by the add calls and written here; each store is committed
			// only when its sync type is enabled.
			if (eventsEnabled)
			{
				calendarProvider.commit();
			}
			if (tasksEnabled)
			{
				taskProvider.commit();
			}

			accountManager.setUserData(account, "address_book_url", addressBookUrl);
			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			// This write comes after the one above, so the stored SYNCINTERVAL ends as "86400000".
			accountManager.setUserData(account, "SYNCINTERVAL", "86400000");
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(Strings.SOCKET_TIMEOUT));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			if (certificate != null)
			{
				String encodedCert = CodecUtils.encodeCertificate(certificate);
				accountManager.setUserData(account, "CERT", encodedCert);
			}
			accountManager.setUserData(account, "USER", username);
			if ("true".equals(getString(Strings.PREEMPTIVE_AUTH)))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "add account");
			accountManager.setUserData(account, "PERIODICSYNC", "true");
		}

		// Runs for both new and existing accounts, so re-entering credentials for an existing
		// account updates its stored secret.
		accountManager.setPassword(account, encodedPassword);

		// Each authority gets automatic sync and syncability from its own flag.
		ContentResolver.setSyncAutomatically(account, ProviderConstants.AUTHORITY, eventsEnabled);
		// With the standard ContentResolver meaning, 1 marks the account syncable and 0 marks it
		// not syncable for that authority.
		ContentResolver.setIsSyncable(account, ProviderConstants.AUTHORITY, eventsEnabled ? 1 : 0);
		// The second authority carries the task lists, following tasksEnabled.
		ContentResolver.setSyncAutomatically(account, "com.fruux.android", tasksEnabled);
		// The task authority stays unknown (-1), so the initialization sync of TaskSyncAdapter adds
		// the task lists once a task app is installed.
		ContentResolver.setIsSyncable(account, "com.fruux.android", tasksEnabled ? 1 : -1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, contactsEnabled);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, contactsEnabled ? 1 : 0);

		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "set sync auto");

		// return the account details to the caller
		Intent result = new Intent();
		result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthenticatorHelper.getAccountType(this));

		Bundle extras = new Bundle();

		// SYNC_INTERVAL must parse as a long, or NumberFormatException is thrown here. The first
		// schedule uses an empty extras bundle.
		SyncScheduler.addPeriodicSync(account, Long.valueOf(getString(Strings.SYNC_INTERVAL)), extras);

		if (eventsEnabled)
		{

			// A second periodic sync for the calendar authority only, tagged "long_term" and using
			// the long-term interval.
			extras.putString("sync_window", "long_term");
			SyncScheduler.addPeriodicSync(account, Long.valueOf(getString(Strings.LONG_TERM_SYNC_INTERVAL)), extras, ProviderConstants.AUTHORITY);
		}

		// Hands the account name and type back to whoever asked AccountManager to add the account,
		// and to the activity result.
		setAccountAuthenticatorResult(result.getExtras());
		setResult(RESULT_OK, result);

		Toast.makeText(this, this.getString(Strings.ACCOUNT_ADDED), Toast.LENGTH_LONG).show();
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "finish");

		// The message is formatted with the app name and a description of the providers for this
		// account.
		NextStepsActivity.startNextSteps(this, getString(Strings.NEXT_STEPS_TITLE),
			getString(Strings.NEXT_STEPS_MESSAGE, getString(Strings.APP_NAME),
				org.dmfs.carddav.authenticator.AuthenticatorActivity.describeProviders(this, account)),
			account);

		finish();
	}


	final void selectCalendars()
	{
		// Nothing happens when the server returned no resources, so the progress dialog stays up.
		if (serverResources.size() > 0)
		{
			// When both resources are true, every calendar index is selected without asking and
			// the flow moves straight on to address books.
			if (Boolean.parseBoolean(getString(Strings.SELECT_ALL_CALENDARS))
				&& Boolean.parseBoolean(getString(Strings.SKIP_CALENDAR_SELECTION)))
			{
				selectedKeys.clear();
				for (int k = 0; k < names.size(); k++)
				{
					selectedKeys.add(k);
				}
				selectAddressBook();
			}
			else
			{
				// Dismisses the progress dialog before the picker opens; the result comes back as
				// request code 2.
				removeDialog(1);

				Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);

				intent.putExtra("title", getString(Strings.SELECT_CALENDARS_TITLE));
				intent.putExtra("back", getString(Strings.BACK));
				intent.putExtra(
					"next",
					Boolean.parseBoolean(getString(Strings.SHOW_NEXT)) ? getString(Strings.NEXT)
						: getString(Strings.DONE));
				intent.putExtra("multiselect", true);
				intent.putExtra("allowmodify", true);
				intent.putExtra("editcolor", true);
				intent.putExtra("showsummary", true);
				intent.putExtra("showcolors", true);
				intent.putExtra("minsel", 1);
				intent.putExtra("select_all", Boolean.parseBoolean(getString(Strings.SELECT_ALL_CALENDARS)));
				// Passes the current parallel lists, so the picker's returned names, keys and
				// colours keep the same index order as urls.
				intent.putStringArrayListExtra("names", names);
				intent.putIntegerArrayListExtra("keys", selectedKeys);
				intent.putIntegerArrayListExtra("colors", colors);
				intent.putStringArrayListExtra("summaries", summaries);

				startActivityForResult(intent, 2);
			}
		}

	}


	private void selectAddressBook()
	{

		// A picker is needed only when there are at least two address books; with zero or one, the
		// flow finishes directly.
		if (addressBooks.size() > 1)
		{
			removeDialog(1);

			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);

			intent.putExtra("title", getString(Strings.SELECT_ADDRESS_BOOK_TITLE));
			intent.putExtra("back", getString(Strings.BACK));
			intent.putExtra("next", "");
			intent.putExtra("multiselect", false);
			intent.putExtra("allowmodify", false);
			intent.putExtra("editcolor", false);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", false);
			intent.putExtra("minsel", 1);

			// These local lists shadow the names and summaries fields, so the calendar names and
			// summaries are kept.
			ArrayList<String> names = new ArrayList<String>();

			addressBookUrls.clear();
			ArrayList<String> summaries = new ArrayList<String>();
			// names, summaries and addressBookUrls are filled in the same loop, so index i in each
			// refers to the same address book whatever order keySet uses.
			for (String url : addressBooks.keySet())
			{
				names.add(addressBooks.getString(url));
				try
				{
					summaries.add(new URI(url).getPath());
				}
				catch (URISyntaxException e)
				{
					summaries.add(url);
				}
				addressBookUrls.add(url);
			}
			intent.putStringArrayListExtra("names", names);
			intent.putStringArrayListExtra("summaries", summaries);
			startActivityForResult(intent, 4);
		}
		else
		{
			if (addressBookUrl == null)
			{
				// With one address book this picks its URL. With none, toArray fills the one-slot
				// array with null, so addressBookUrl stays null.
				addressBookUrl = addressBooks.keySet().toArray(new String[1])[0];
			}
			if (accountName == null)
			{
				// Looks up a display name using the server URL as the key, which gives null unless
				// that URL is also an address book key.
				accountName = addressBooks.getString(url);
			}
			// no address books, or only one to choose from
			finishLogin();
		}
	}


	static void showDiscoveryError(AuthenticatorActivity activity)
	{
		// Each of these helpers closes progress dialog 1 before showing an error or prompt dialog:
		// 4 for discovery errors, 2 for connection errors, 3 for authorisation failures.
		activity.removeDialog(1);
		activity.showDialog(4);
	}


	static void showConnectionError(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.showDialog(2);
		}
		catch (Exception e)
		{
		}
	}


	static void onUnauthorized(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "unauthorized");
			activity.showDialog(3);
		}
		catch (Exception e)
		{
		}
	}


	static void showCertificateDialog(AuthenticatorActivity activity)
	{
		activity.removeDialog(1);
		// Removing the managed dialog first makes onCreateDialog build it again, so the details
		// reflect the current serverCertificate instead of a cached dialog.
		activity.removeDialog(5);
		activity.showDialog(5);
	}


	public final void startLoginTask(String uri, String usernameString, String password)
	{
		// Starts address book discovery on a new thread and keeps it in loginThread.
		loginThread = new AddressBookDiscoveryThread(this, uri, usernameString, password);
		loginThread.start();
	}


	public final boolean matchesRequiredFilter(CalDavClient c) throws IOException, DavException, DavSyntaxException
	{
		// An empty REQUIRED_HEADER resource accepts every server without any request. Otherwise
		// the result depends on a header by that name being present; the later alternatives are
		// evaluated only when the earlier ones are false.
		String requiredHeader = getString(Strings.REQUIRED_HEADER);
		{
			return (TextUtils.isEmpty(requiredHeader) || c.getHeader(requiredHeader) != null
				|| (c.isCalDavServer() && c.getHeader(requiredHeader) != null));
		}
	}


	public final boolean matchesRequiredResource(CardDavClient c) throws IOException, DavException, DavSyntaxException
	{
		// Same rule as matchesRequiredFilter, using the header lookup available for the contacts
		// side.
		String requiredHeader = getString(Strings.REQUIRED_HEADER);
		{
			return (TextUtils.isEmpty(requiredHeader) || c.getHeaderValue(requiredHeader) != null
				|| (c.detectDav() && c.getHeaderValue(requiredHeader) != null));
		}
	}


	public final void startDiscoveryTask(String url, String username, String password)
	{
		// The login button starts here: calendar discovery runs on a new thread, replacing any
		// earlier loginThread reference.
		loginThread = new CalendarDiscoveryThread(this, url, username, password);
		loginThread.start();
	}


	/**
	 * Checkbox "use ssl".
	 */
	public void clickUseSsl(View view)
	{
		String url = urlField.getText().toString().trim();
		if (url.startsWith("http:") && sslCheckBox.isChecked())
		{
			urlField.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !sslCheckBox.isChecked())
		{
			urlField.setText(url.replaceFirst("https:", "http:"));
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes: 1 returns an account name and access mode, 2 the calendar selection, 3
		// the setup options, 4 the chosen address book.
		switch (requestCode)
		{
			case 1:
				if (resultCode == RESULT_OK)
				{
					accountName = data.getStringExtra("aname");
					// readOnly is the inverse of "rw"; a missing "rw" extra counts as read-write.
					readOnly = !data.getBooleanExtra("rw", true);
					finishLogin();
				}
				else
				{
					// On cancel the user steps back: to the address book picker when there are
					// several, or to calendar selection when no address books were loaded.
					if (addressBooks != null && addressBooks.size() > 1)
					{
						selectAddressBook();
					}
					else if (addressBooks == null)
					{
						selectCalendars();
					}
				}
				break;
			case 2:
				if (resultCode == RESULT_OK)
				{
					// Only names, keys and colours are replaced; urls keeps its order, which is
					// why the picker must preserve index positions.
					names = data.getStringArrayListExtra("names");
					selectedKeys = data.getIntegerArrayListExtra("keys");
					colors = data.getIntegerArrayListExtra("colors");
					updateColorOrNames = !data.getBooleanExtra("changed_color_or_name", false);
					// The progress dialog shows again while the flow moves on to address book
					// selection.
					showDialog(1);
					selectAddressBook();
				}
				break;

			case 3:
				if (resultCode == RESULT_OK)
				{
					// A result without this extra leaves options null.
					options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
				}
				break;
			case 4:
				if (resultCode == RESULT_OK)
				{
					// The picker returns the chosen row index; -1 (no selection) leaves the flow
					// where it is.
					int selected = data.getIntExtra("key", -1);
					if (selected >= 0)
					{
						addressBookUrl = (String) addressBookUrls.get(selected);
						showDialog(1);
						finishLogin();
					}
				}
				else
				{
					// Cancelling the address book picker returns to calendar selection.
					selectCalendars();
				}
		}
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		accountManager = AccountManager.get(this);

		// get data from intent
		Intent intent = getIntent();
		// An intent without "accountname" means a new account will be created.
		url = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		createAccount = (accountName == null);
		authTokenType = intent.getDataString();

		Bundle defaults = intent.getBundleExtra("defaults");

		if (defaults != null)
		{
			String providerName = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				setTitle(getString(Strings.TITLE_WITH_PROVIDER, providerName));
			}
		}

		// The layout must be set before the findViewById lookups below.
		setContentView(LayoutIds.layoutId);

		urlField = (EditText) this.findViewById(ViewIds.URL_FIELD);
		urlField.addTextChangedListener(new UrlFieldWatcher(this));
		sslCheckBox = (CheckBox) this.findViewById(ViewIds.SSL_CHECKBOX);
		usernameField = (EditText) this.findViewById(ViewIds.USERNAME_FIELD);
		passwordField = (EditText) this.findViewById(ViewIds.PASSWORD_FIELD);

		TextView tx = (TextView) findViewById(ViewIds.HELP_VIEW);
		if (tx != null)
		{
			tx.setMovementMethod(LinkMovementMethod.getInstance());
			tx.setText(Html.fromHtml(getString(Strings.URL_HELP)));
		}

		TextView titleView = (TextView) findViewById(ViewIds.TITLE_VIEW);
		titleView.setText(getString(Strings.LOGIN_HEADER));

		// hide the url field if a provider name is set and hiding the url was requested
		if (!TextUtils.isEmpty(url) && defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name"))
			&& Boolean.parseBoolean(defaults.getString("hide_url")))
		{
			// hide various fields
			urlField.setVisibility(View.GONE);
			findViewById(ViewIds.URL_LABEL).setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			findViewById(ViewIds.HELP_VIEW).setVisibility(View.GONE);
			TextView signUpView = (TextView) findViewById(ViewIds.SIGNUP_VIEW);
			String signUpLink = intent.getStringExtra("sign_up_link");
			if (signUpView != null && !TextUtils.isEmpty(signUpLink))
			{
				signUpView.setMovementMethod(LinkMovementMethod.getInstance());
				signUpView.setText(Html.fromHtml(getString(Strings.SIGN_UP_TEXT, defaults.getString("provider_name"), signUpLink)));
				signUpView.setVisibility(View.VISIBLE);
			}
		}

		// Only on first launch; after recreation onRestoreInstanceState restores the fields
		// instead.
		if (bundle == null)
		{
			// load data from intent data (if any)

			if (!TextUtils.isEmpty(url))
			{
				// The intent URL must parse and have a scheme. The SSL box is ticked when that
				// scheme starts with "https".
				URI uri = URI.create(url);
				sslCheckBox.setChecked(uri.getScheme().startsWith("https"));
				urlField.setText(url.toString());
				// For an existing account the server address is fixed, so the URL and SSL controls
				// are disabled.
				if (!createAccount)
				{
					urlField.setEnabled(false);
					sslCheckBox.setEnabled(false);
				}
			}

			// options is the same bundle as defaults, so the default entries below are added to
			// it.
			this.options = intent.getBundleExtra("defaults");

			if (options == null)
			{
				// fill in defaults
				options = new Bundle();
			}
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(Strings.PREEMPTIVE_AUTH));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				// An older "enforce_dtend" value is carried over as "convergence_workaround"; only
				// when both are absent is the resource value used.
				if (options.containsKey("enforce_dtend"))
				{
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				}
				else
				{
					options.putString("convergence_workaround", getString(Strings.CONVERGENCE_WORKAROUND));
				}
			}

			username = intent.getStringExtra("username");
			password = intent.getStringExtra("password");

			if (username != null)
			{
				usernameField.setText(username);
				if (!TextUtils.isEmpty(url))
				{
					// With a prefilled username and URL, focus goes to the password. The username
					// is locked as well when a provider name is set.
					passwordField.requestFocus();
					// lock the username field if a provider name is given
					if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")))
					{
						usernameField.setEnabled(false);
					}
				}
			}
			if (password != null)
			{
				passwordField.setText(password);
			}

		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;

		String message = null;

		// Ids 2, 6, 3 and 4 share one error-dialog builder by falling through. Each case sets the
		// message only when it matches id. For example, id 2 sets the connection message, skips
		// the three guarded assignments and reaches the builder under case 4.
		switch (id)
		{
			case 1:
				ProgressDialog pDlg = new ProgressDialog(this);
				pDlg.setMessage(getString(Strings.PROGRESS_MESSAGE));
				pDlg.setIndeterminate(true);
				pDlg.setCancelable(true);
				pDlg.setOnCancelListener(new CancelDialogListener(this));
				return pDlg;

			case 2:
				message = getString(Strings.ERROR_CONNECTION);

			case 6:
				if (id == 6)
				{
					message = getString(Strings.ERROR_INVALID_URL);
				}
			case 3:
				if (id == 3)
				{
					message = getString(Strings.ERROR_UNAUTHORIZED);
				}

			case 4:
				if (id == 4)
				{
					message = getString(Strings.ERROR_DISCOVERY);
				}
				builder = new AlertDialog.Builder(this).setTitle(getString(Strings.ERROR_TITLE)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message).setPositiveButton(android.R.string.ok, new NoOpDialogListener(this));
				return builder.create();

			case 5:
				// The fallback text is shown when no server certificate was captured. Otherwise
				// the subject CN, issuer CN and SHA1 fingerprint are listed.
				String certificateDetails = "Could not retrieve certificate.";
				if (serverCertificate != null)
				{
					certificateDetails = "";
					if (serverCertificate != null)
					{
						certificateDetails += getString(Strings.CERTIFICATE_SUBJECT) + commonName(serverCertificate.getSubjectX500Principal()) + "\n\n";

						certificateDetails += getString(Strings.CERTIFICATE_ISSUER) + commonName(serverCertificate.getIssuerX500Principal()) + "\n\n";

						certificateDetails += getString(Strings.CERTIFICATE_FINGERPRINT) + fingerprint(serverCertificate);
					}
				}

				// Yes goes to RetryDialogListener and No to DismissDialogListener.
				builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(Strings.CERTIFICATE_TITLE))
					.setMessage(getString(Strings.CERTIFICATE_MESSAGE) + certificateDetails).setPositiveButton(android.R.string.yes, new RetryDialogListener(this))
					.setNegativeButton(android.R.string.no, new DismissDialogListener(this));
				return builder.create();
		}

		return null;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuIds.menuId, menu);
		return true;
	}


	/**
	 * Click on Ok button.
	 */
	public void onOkClick(View view)
	{
		// For an existing account, URL and username stay as taken from the intent and only the
		// password is read from the form.
		if (createAccount)
		{
			accountName = null;

			String userSuppliedUrl = urlField.getText().toString().trim();
			String newUrl;
			{
				String correctedUrl = null;
				// resolve the input to a URL, unless the intent provides data
				if (this.getIntent().getData() != null
					|| (correctedUrl = UrlLabelResolver.INSTANCE.resolveLabel(this, userSuppliedUrl)) != null)
				{
					newUrl = correctedUrl == null ? userSuppliedUrl : correctedUrl;
				}
				else
				{
					newUrl = userSuppliedUrl;
				}
			}

			// Accepts an optional http(s) scheme, host labels of letters, digits and hyphens, an
			// optional port and an optional path. For example "dav.example.com:8443/cal" passes,
			// while "my host" fails and shows dialog 6.
			if (!newUrl.matches("(http(s?)://)?([a-zA-Z0-9-]+)((\\.[a-zA-Z0-9-]+)+)?(:\\d+)?(/.*)?"))
			{
				Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "invalid url: " + newUrl);
				showDialog(6);
				return;
			}

			// prepend a scheme if the URL doesn't contain one, https if the checkbox is checked
			if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://"))
			{
				newUrl = (sslCheckBox.isChecked() ? "https://" : "http://") + newUrl;
			}

			// (try to) strip leading zeros from IP address parts in the URL
			try
			{
				// Zeros are stripped only when the parsed URI has no host; a URL that already
				// yields a host is kept as typed.
				if (URI.create(newUrl).getHost() == null)
				{
					Matcher m = urlPortPattern.matcher(newUrl);
					if (m.find())
					{
						newUrl = m.replaceFirst("$1$3$4$5$6");
						Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "fixed URL: " + newUrl);
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				// the URL contains illegal characters, try to fix it by escaping them
				newUrl = Uri.encode(newUrl, ":/.%");
				urlField.setText(newUrl);
			}

			this.url = newUrl;
			this.username = usernameField.getText().toString().trim();
		}

		this.password = passwordField.getText().toString();

		// Discovery starts only with both a username and a URL; otherwise the tap does nothing.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(url))
		{
			showDialog(1);
			startDiscoveryTask(url, username, password);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = true;
		// The options item opens the setup options screen with the current options; its answer
		// returns as request code 3.
		if (item.getItemId() == ViewIds.OPTIONS_MENU_ITEM)
		{
			Intent intent = new Intent(this, SetupOptionsActivity.class);

			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent, 3);
		}
		else
		{
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Each key here must match the one written in onSaveInstanceState. A missing options
		// bundle is replaced by an empty one so later lookups don't hit null.
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}
		this.urls = savedInstanceState.getStringArrayList("_urls");
		this.addressBookUrls = savedInstanceState.getStringArrayList("_aburls");
		this.names = savedInstanceState.getStringArrayList("_names");
		this.colors = savedInstanceState.getIntegerArrayList("_colors");
		this.summaries = savedInstanceState.getStringArrayList("_descriptions");
		this.selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		this.username = savedInstanceState.getString("_user");
		this.password = savedInstanceState.getString("_pass");
		this.url = savedInstanceState.getString("murl");
		this.addressBookUrl = savedInstanceState.getString("maburl");
		this.calendarData = savedInstanceState.getBundle("_caldata");
		this.updateColorOrNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		this.addressBooks = savedInstanceState.getBundle("_addressbooks");
		this.certificate = CodecUtils.decodeCertificate(savedInstanceState.getString("_cert"));
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBundle("_options", options);
		savedInstanceState.putStringArrayList("_urls", this.urls);
		savedInstanceState.putStringArrayList("_aburls", this.addressBookUrls);
		savedInstanceState.putStringArrayList("_names", this.names);
		savedInstanceState.putIntegerArrayList("_colors", this.colors);
		savedInstanceState.putStringArrayList("_descriptions", this.summaries);
		savedInstanceState.putIntegerArrayList("_selected", this.selectedKeys);
		savedInstanceState.putString("murl", this.url);
		savedInstanceState.putString("maburl", this.addressBookUrl);
		savedInstanceState.putString("_user", this.username);
		savedInstanceState.putString("_pass", this.password);
		savedInstanceState.putBundle("_caldata", this.calendarData);
		savedInstanceState.putBoolean("_update_color_or_names", this.updateColorOrNames);
		savedInstanceState.putBundle("_addressbooks", addressBooks);
		// The certificate is written only when present, so after restore a missing "_cert" entry
		// is what decodeCertificate receives.
		if (this.certificate != null)
		{
			savedInstanceState.putString("_cert", CodecUtils.encodeCertificate(certificate));
		}
	}
}
