/*
 * Runs the sign-in screen for a CardDAV account: it reads the server URL, user name and password,
 * checks them on background threads, and then creates the account or updates its password.
 * onOkClick validates the URL with getValidatedUrl, shows progress dialog 1 and calls startCheck.
 * The static callbacks close that dialog and show an error or certificate dialog, or continue
 * through chooseAddressBook, startDiscovery and onLoginSucceeded to finishLogin. The fields url,
 * username, password, accountName, readOnly, addressBooks and options carry that state between
 * these steps and sub-activities, and onSaveInstanceState and onCreate save and restore them.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpHost;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.LookupCallback;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.MiscResourceIds;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.lib.ViewIds;
import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.ProxyLookup;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Logger;
import org.dmfs.sync.SyncAuthorities;
import org.dmfs.sync.SyncScheduler;
import org.dmfs.util.CodecUtils;

/**
 * Also receives host lookup results through LookupCallback.onHostResolved, which it uses to update
 * the status line under the URL field.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements LookupCallback
{
	private AccountManager accountManager;

	/**
	 * Comes from the intent's data string or from the saved state, and is written to the account
	 * as "authtoken_type".
	 */
	private String authTokenType;

	/**
	 * These two fields are package-private, not private, so other classes in this package can read
	 * them.
	 */
	CheckBox useSslCheckBox;
	EditText urlField;
	private EditText passwordField;

	// matches an IP address whose octets have leading zeros
	private static final Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");
	private EditText usernameField;
	private TextView statusView;
	/**
	 * Working credentials and target URL; onOkClick fills them from the fields, and a selected
	 * address book can replace url.
	 */
	String username;
	String password;
	String url;
	/**
	 * Null when the activity starts means a new account is being added; onCreate derives
	 * isNewAccount from that.
	 */
	String accountName;
	boolean readOnly;
	boolean isNewAccount;
	/**
	 * Maps each address book URL (key) to its display name (value); it must be non-null before
	 * chooseAddressBook runs.
	 */
	Bundle addressBooks;
	/**
	 * Server certificate described in dialog 5; this is distinct from customCertificate, which is
	 * what finishLogin stores.
	 */
	X509Certificate certificate;
	/**
	 * Account settings such as proxy type and host; finishLogin copies the values into the
	 * account's user data, so the field must be non-null by then.
	 */
	Bundle options;
	/**
	 * Holds only the most recently started check thread; starting a new one replaces the reference
	 * without touching the old thread.
	 */
	Thread loginThread = null;

	/**
	 * descriptions and urls are parallel lists filled by chooseAddressBook, so index n in the
	 * selection result refers to both.
	 */
	private ArrayList<String> descriptions;

	private ArrayList<String> urls;
	Handler handler = new Handler();
	/**
	 * Posted once from onCreate, about 100 ms after start, to validate the host name that is
	 * already typed.
	 */
	Runnable delayedCheck = new HostLookupRunnable(this);

	int pendingStep = 2;
	boolean certificateAccepted = false;

	/**
	 * Decoded from the default_certificate resource or from saved state; when set, it is stored on
	 * a new account as "CERT".
	 */
	X509Certificate customCertificate = null;

	public AuthenticatorActivity()
	{
		descriptions = new ArrayList<String>();
		urls = new ArrayList<String>();
	}

	/**
	 * Converts a {@link Map} of strings to a {@link Bundle}.
	 */
	static Bundle mapToBundle(Map map)
	{
		// A null map yields null instead of an empty Bundle; each value is cast to String, so a
		// map holding any other type throws ClassCastException.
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

	/**
	 * Returns a human readable list of the content providers the given account syncs.
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 * @param account
	 *            The {@link Account} to describe.
	 */
	public static String describeProviders(Context context, Account account)
	{
		// Each authority is shown by its provider label, or by the authority string itself when
		// the label is null or empty.
		List<String> list = SyncAuthorities.getSyncableAuthorities(account, true);
		List<String> names = new ArrayList<String>();
		for (String current : list)
		{
			PackageManager manager = context.getPackageManager();
			CharSequence name = manager.resolveContentProvider(current, 0).loadLabel(manager);
			String providerName = null;
			if (name == null || name.length() == 0)
			{
				providerName = null;
			}
			else
			{
				providerName = name.toString();
			}
			if (providerName == null)
			{
				providerName = current;
			}
			names.add(providerName);
		}
		// With names sorted, three entries A, B and C come out as "A, B <and> C" and two come out
		// as "A <and> B", where <and> is the list_separator_and string; one name is returned as
		// is.
		if (names.size() == 0)
		{
			return "";
		}
		else if (names.size() > 2)
		{
			Collections.sort(names);
			return CodecUtils.join(", ", names.subList(0, names.size() - 1)) + " " + context.getString(StringIds.list_separator_and) + " "
				+ names.get(names.size() - 1);
		}
		else if (names.size() > 1)
		{
			Collections.sort(names);
			return names.get(0) + " " + context.getString(StringIds.list_separator_and) + " " + names.get(1);
		}
		else
		{
			return names.get(0);
		}
	}

	/**
	 * Produces a SHA-1 digest of the DER-encoded certificate as hex bytes joined by colons; any
	 * failure leaves the result as an empty string.
	 */
	private static String getFingerprint(X509Certificate cert)
	{
		String fingerprint = "";
		try
		{
			byte[] sha1sum = CodecUtils.digest("SHA1", cert.getEncoded());
			fingerprint = CodecUtils.toHexJoined(":", sha1sum);
		}
		catch (Exception e)
		{
			// leave fingerprint empty
		}

		return fingerprint;
	}

	/**
	 * getName() returns the RFC 2253 form, for example "CN=Example CA,O=Org", which gives "Example
	 * CA"; several CN parts are appended with no separator, and only the prefixes CN=, cn= and Cn=
	 * are recognised.
	 */
	private static String getCommonName(X500Principal principal)
	{
		String[] principalParts = principal.getName().split(",");
		String name = "";
		for (String part : principalParts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				name += part.substring(3);
			}
		}
		return name;
	}

	/**
	 * Chooses the proxy from data's "proxy_type": "system_http_proxy" uses the system setting,
	 * "custom_http_proxy" uses "http_proxy_host", and null, "no_proxy" or any other value gives
	 * null.
	 */
	public static HttpHost getProxyHost(Context context, Bundle data)
	{
		HttpHost proxy = null;

		AccountManager am = AccountManager.get(context);

		String proxyType = data.getString("proxy_type");
		if (proxyType != null && !"no_proxy".equals(proxyType))
		{
			try
			{
				if ("system_http_proxy".equals(proxyType))
				{
					proxy = ProxyLookup.getProxy(context);
				}
				else if ("custom_http_proxy".equals(proxyType))
				{
					proxy = ProxyLookup.getProxy(context, data.getString("http_proxy_host"));
				}
			}
			catch (IllegalArgumentException e)
			{
				// A proxy address that cannot be parsed is logged, and null is returned, which
				// means no proxy.
				Logger.error("org.dmfs.settings", "can't determine proxy address", e);
			}

		}

		return proxy;
	}

	/**
	 * Compares names exactly and case-sensitively against the existing accounts of the given type.
	 */
	private boolean hasAccount(String name, String type)
	{
		boolean hasAccount = false;
		Account[] accounts = accountManager.getAccountsByType(type);
		for (Account account : accounts)
		{
			if (account.name.equals(name))
			{
				hasAccount = true;
				break;
			}
		}

		return hasAccount;
	}

	/**
	 * Creates the account or updates its password and finishes the activity.
	 */
	final void finishLogin()
	{
		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "finishLogin()");
		// The Account object is built in both branches, but only the new-account branch registers
		// it with the AccountManager; an existing account just gets its password replaced.
		final String accountType = AuthenticatorHelper.getAccountType(this);
		Account account = new Account(accountName, accountType);
		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "account created");
		// For a new account, the code first inserts a contacts settings row so that the account's
		// ungrouped contacts are visible and synced.
		if (isNewAccount)
		{
			// store account data
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
			getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

			// The values are first put into options, which addAccountExplicitly stores as initial
			// user data. They are then written again one by one with setUserData below.
			options.putString("URL", url);
			options.putString("address_book_url", url);
			options.putString("USER", username);
			options.putString("RO", Boolean.toString(readOnly));
			// 86400000 ms is 24 hours, the same period as the periodic sync scheduled below.
			options.putString("SYNCINTERVAL", "86400000");
			options.putString("sync_im", "true");
			// sync relations by default
			options.putString("sync_relations", "true");
			options.putString("socket_timeout", getString(StringIds.default_socket_timeout));
			options.putString("sync_phonetic_names", "true");
			// store auth token type
			options.putString("authtoken_type", authTokenType);

			if (customCertificate != null)
			{
				options.putString("CERT", CodecUtils.encodeCertificate(customCertificate));
			}
			options.putString("USER", username);
			options.putString("group_type", getString(StringIds.default_group_type));

			// Pre-emptive authentication is switched on only when the preemptive_auth resource
			// string is exactly "true".
			if ("true".equals(getString(StringIds.preemptive_auth)))
			{
				options.putString("PREEMPTIVEAUTH", "true");
			}
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "add account");

			options.putString("PERIODICSYNC", "true");

			accountManager.addAccountExplicitly(account, Obfuscators.INSTANCE.obfuscate(this, password), options);

			accountManager.setUserData(account, "URL", url);
			accountManager.setUserData(account, "address_book_url", url);
			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			accountManager.setUserData(account, "SYNCINTERVAL", "86400000");
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(StringIds.default_socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "authtoken_type", authTokenType);

			if (customCertificate != null)
			{
				String encodedCertificate = CodecUtils.encodeCertificate(customCertificate);
				accountManager.setUserData(account, "CERT", encodedCertificate);
			}

			accountManager.setUserData(account, "USER", username);

			if ("true".equals(getString(StringIds.preemptive_auth)))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}

			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "add account");
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			// The proxy settings are copied from options, which either hold defaults from onCreate
			// or values returned by SetupOptionsActivity, request 3.
			accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
			accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));

			accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(this, password));

			// the periodic sync is added for the syncable authorities only
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);

			// On API level 7 exactly, a repeating inexact alarm targets AutoSyncBroadcastReceiver
			// every 24 hours, starting 24 hours from now; any earlier alarm with the same intent
			// is cancelled first. Every other level uses SyncScheduler.addPeriodicSync with the
			// same period.
			if (Build.VERSION.SDK_INT == 7)
			{
				AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(AuthenticatorActivity.this, AutoSyncBroadcastReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(AuthenticatorActivity.this, 0, intent, 0);
				alarmManager.cancel(pendingIntent);
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 24 * 3600000, 24 * 3600000, pendingIntent);
			}
			else
			{
				SyncScheduler.addPeriodicSync(account, 24 * 3600000, new Bundle());
			}

		}
		else
		{
			// change the password
			accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(this, password));
		}

		// This runs for both new and existing accounts, so contacts sync is enabled and the
		// account is syncable in either case.
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "set sync auto");

		// The result carries the account name, the type and the transformed password as the auth
		// token. setAccountAuthenticatorResult passes it back to whoever asked the AccountManager
		// to add the account.
		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, Obfuscators.INSTANCE.obfuscate(this, password));

		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "finish");

		Toast.makeText(this, StringIds.account_added, Toast.LENGTH_LONG).show();
		NextStepsActivity.startNextSteps(this, getString(StringIds.next_steps_title),
			getString(StringIds.next_steps_message, getString(StringIds.app_name), describeProviders(this, account)), account);
		finish();
	}

	/**
	 * Displays a dialog to choose an address book.
	 */
	final void chooseAddressBook()
	{
		// With more than one address book, the user picks one in MultiselectActivity (request 2);
		// otherwise the first key is taken directly.
		if (addressBooks.size() > 1)
		{
			// let the user select an address book
			removeDialog(1); // remove the progress dialog
			Intent i = new Intent(getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(StringIds.choose_address_book));
			i.putExtra("back", getString(StringIds.back));
			i.putExtra("next", "");
			i.putExtra("multiselect", false);
			i.putExtra("allowmodify", false);
			i.putExtra("editcolor", false);
			i.putExtra("showsummary", true);
			i.putExtra("showcolors", false);
			i.putExtra("minsel", 1);

			ArrayList<String> list = new ArrayList<String>();
			// The lists are rebuilt on every call, so the indexes always match the latest contents
			// of addressBooks.
			urls.clear();
			descriptions.clear();

			for (String mdname : addressBooks.keySet())
			{
				list.add(addressBooks.getString(mdname));
				try
				{
					descriptions.add(new URI(mdname).getPath());
				}
				catch (URISyntaxException e)
				{
					descriptions.add(mdname); // this should never happen, but if it does use a
					// more or less appropriate description
				}
				urls.add(mdname);
			}

			i.putStringArrayListExtra("names", list);
			i.putStringArrayListExtra("summaries", descriptions);
			startActivityForResult(i, 2);
		}
		else
		{
			// use the first one
			url = (addressBooks.keySet().toArray(new String[1]))[0];
			// The address book's display name becomes the proposed account name before discovery
			// starts.
			accountName = addressBooks.getString(url);
			startDiscovery(url, username, password);
		}
	}

	/**
	 * Asks for the account name or creates the account after a successful login.
	 */
	static void onLoginSucceeded(AuthenticatorActivity activity)
	{
		// Static and given the activity explicitly, so code outside the instance can drive the
		// flow; the progress dialog is always removed first.
		activity.removeDialog(1);
		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "login succeded");
		// Unless skip_account_name is "true", the user confirms or edits the account name in
		// GetAccountNameActivity (request 1), and finishLogin runs from onActivityResult. Both the
		// "rw" and the "romessage" extras receive readOnly.
		if (!Boolean.parseBoolean(activity.getString(StringIds.skip_account_name)))
		{
			Intent intent = new Intent(activity.getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", activity.accountName);
			intent.putExtra("atype", AuthenticatorHelper.getAccountType(activity));
			intent.putExtra("rw", activity.readOnly);
			intent.putExtra("romessage", activity.readOnly);
			activity.startActivityForResult(intent, 1);
		}
		else
		{
			// If username_as_account_name is "true", the login name replaces the address book name
			// as the account name.
			if ("true".equals(activity.getString(StringIds.username_as_account_name)))
			{
				activity.accountName = activity.username;
			}
			// When adding a new account, an existing account with the same name and type is never
			// overwritten. The activity just finishes.
			if (!activity.isNewAccount || !activity.hasAccount(activity.accountName, AuthenticatorHelper.getAccountType(activity)))
			{
				activity.finishLogin();
			}
			else
			{
				Toast.makeText(activity, "Account already exists", Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
	}

	/**
	 * Each of these handlers swaps the progress dialog for a result dialog: 4 for an exception, 2
	 * for a failed check, 3 for unauthorized, and 5 for an untrusted certificate. Any exception
	 * from the dialog calls is swallowed.
	 */
	static void onCheckException(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.showDialog(4);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	static void onCheckFailed(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.showDialog(2);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	static void onUnauthorized(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "unauthorized");
			activity.showDialog(3);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	static void onUntrustedCertificate(AuthenticatorActivity activity)
	{
		try
		{
			// Dialog 5 is removed before it is shown because showDialog reuses the dialog it
			// cached earlier. Removing it makes onCreateDialog rebuild the text from the current
			// certificate field.
			activity.removeDialog(1);
			activity.removeDialog(5);
			activity.showDialog(5);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	static void hideProgressDialog(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	public final String getValidatedUrl()
	{
		// get Strings from fields
		String _url = urlField.getText().toString().trim();
		// Blank input becomes "" instead of null, so onOkClick skips dialog 6. Its later isEmpty
		// check then prevents any check from starting.
		if (_url.length() == 0)
		{
			_url = "";
		}
		else
		{
			// if there was no URL in the intent
			if (getIntent().getStringExtra("url") == null || Uri.parse(getIntent().getStringExtra("url")).getHost() == null)
			{
				// try to create a well formed URL from what we got
				String resolvedUrl = UrlLabelResolver.INSTANCE.resolveLabel(this, _url);
				// The resolver is consulted only when the intent supplied no URL with a host; a
				// non-null answer replaces what the user typed.
				if (resolvedUrl != null)
				{
					// override the input as these two are likely the same thing
					_url = resolvedUrl;
				}
			}
			// test whether the input looks like a host
			if (!_url.matches("(http(s?)://)?([a-zA-Z0-9-]+)((\\.[a-zA-Z0-9-]+)+)?(:\\d+)?(/.+)?"))
			{
				// string obviously is not a host
				_url = null;
			}
			else
			{
				// Reaching here means the input matched: optional http or https scheme,
				// dot-separated labels, optional port, and an optional path with at least one
				// character after "/". "dav.example.com:8443/carddav" passes, while "user@host"
				// and "example.com/" return null.
				try
				{
					// prepend according to sslCheckBox if the URL doesn't contain a scheme (http or https)
					if (!(_url.startsWith("http://") || _url.startsWith("https://")))
					{
						_url = (useSslCheckBox.isChecked() ? "https://" : "http://") + _url;
					}
					// try tho get an URI from the string
					URI uri = URI.create(_url);

					if (uri.getHost() == null)
					{
						// could not find a host -> see if there's something obvious like an ip address
						Matcher m = ipAddressPattern.matcher(_url);
						if (m.find())
						{
							_url = m.replaceFirst("$1$3$4$5$6");
							Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "fixed URL: " + _url);
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					// encode the illegal characters
					_url = Uri.encode(_url, ":/.%");
					// write the corrected URI back to the field
					urlField.setText(_url);
				}
			}
		}

		return _url;
	}

	/**
	 * The status line is shown only while statusView is not GONE; onCreate hides it entirely when
	 * the provider asks to hide the URL.
	 */
	public final void showStatus(String status)
	{
		statusView.setText(status);
		statusView.setVisibility(View.VISIBLE);

	}

	public final void startDiscovery(String url, String login, String password)
	{
		// Runs after an address book is chosen. It constructs PrincipalCheckThread with this
		// activity and starts it right away on its own thread.
		loginThread = new PrincipalCheckThread(this, url, login, password);
		loginThread.start();
	}

	/**
	 * Host lookups can arrive after the user has typed something else. The status is changed only
	 * when the resolved host equals the host of the current validated URL, so stale results are
	 * ignored.
	 */
	@Override
	public final void onHostResolved(String host, InetAddress addr)
	{
		String shownUrl = getValidatedUrl();
		if (addr == null && !TextUtils.isEmpty(shownUrl) && host.equals(Uri.parse(shownUrl).getHost()))
		{
			showStatus(getString(StringIds.host_not_found));
		}
		else if (!TextUtils.isEmpty(shownUrl) && host.equals(Uri.parse(shownUrl).getHost()))
		{
			hideStatus();
		}
	}

	public final boolean isServerAcceptable(CardDavClient client) throws IOException, DavException, DavSyntaxException
	{
		String serverType = getString(StringIds.required_server_header);
		// An empty required_server_header accepts every server. Otherwise the header must already
		// be present, or detectDav() must succeed and the header must be found on a second check;
		// detectDav runs only when the first check fails.
		return TextUtils.isEmpty(serverType) || client.getHeaderValue(serverType) != null
			|| (client.detectDav() && client.getHeaderValue(serverType) != null);
	}

	public final void hideStatus()
	{
		statusView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts checking the given URL with the given credentials.
	 */
	public final void startCheck(String url, String login, String password)
	{
		// Runs from onOkClick; it constructs AddressbookDiscoveryThread with this activity and
		// starts it.
		loginThread = new AddressbookDiscoveryThread(this, url, login, password);
		loginThread.start();
	}

	/**
	 * Called by clicking the SSL Checkbox.
	 * 
	 * @param view
	 *            The {@link View} of the SSL Checkbox.
	 */
	public void clickUseSsl(View view)
	{
		String url = urlField.getText().toString().trim();
		// Only an explicit "http:" or "https:" prefix is switched. Text without a scheme is left
		// alone, because getValidatedUrl adds the scheme from the checkbox later.
		if (url.startsWith("http:") && useSslCheckBox.isChecked())
		{
			urlField.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !useSslCheckBox.isChecked())
		{
			urlField.setText(url.replaceFirst("https:", "http:"));
		}

	}

	/**
	 * Handles the results of the account name, address book and setup options activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 1)
		{
			// account name dialog
			switch (resultCode)
			{
				// On OK the account name comes back as "aname", and readOnly is ORed with "rw", so
				// the dialog can make the account read-only but never writable again.
				case RESULT_OK:
					// edit the account name, if necessary
					accountName = intent.getStringExtra("aname");
					// the account becomes read-only if requested
					readOnly = readOnly || intent.getBooleanExtra("rw", false);
					finishLogin();
					return;
				// A cancelled name dialog reopens the address book choice only when there was a
				// choice; with one address book the flow simply stops.
				default:
					// something went wrong; user may try again to choose the address book
					if (addressBooks != null && addressBooks.size() > 1)
					{
						chooseAddressBook();
					}
					return;
			}
		}
		else if (requestCode == 2)
		{
			switch (resultCode)
			{
				case RESULT_OK:
					// "key" is the index of the selected entry in urls; a missing index (-1) or a
					// cancelled selection does nothing.
					int n = intent.getIntExtra("key", -1);

					if (n >= 0)
					{
						url = urls.get(n);
						accountName = addressBooks.getString(url);

						showDialog(1);
						startDiscovery(url, username, password);
						return;
					}
			}
		}
		else if (requestCode == 3)
		{
			switch (resultCode)
			{
				case RESULT_OK:
					// Replaces the whole options Bundle with the values SetupOptionsActivity
					// returns; if the user cancels, the previous options stay.
					options = intent.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}

	}

	/**
	 * Called when the activity is started.
	 * 
	 * @param savedInstanceState
	 *            The {@link Bundle} contains previously saved data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String shownUrl;
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra(AccountManager.KEY_PASSWORD);

		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String providerName = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				// set activity title
				setTitle(getString(StringIds.provider_title, providerName));
			}
		}

		// Whether an account name was passed decides between adding a new account and updating an
		// existing one for the rest of the flow.
		isNewAccount = accountName == null;
		authTokenType = intent.getDataString();

		// setup the view
		setContentView(LayoutIds.authenticator);

		TextView descriptionView = (TextView) findViewById(ViewIds.description);
		if (descriptionView != null)
		{
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
			descriptionView.setText(Html.fromHtml(getString(StringIds.setup_description)));
		}

		statusView = (TextView) findViewById(ViewIds.status);
		urlField = (EditText) findViewById(ViewIds.url);
		useSslCheckBox = (CheckBox) findViewById(ViewIds.use_ssl);

		usernameField = (EditText) findViewById(ViewIds.username);

		passwordField = (EditText) findViewById(ViewIds.password);

		// try to get an URI from the URL string
		if (!TextUtils.isEmpty(url))
		{
			// A preset URL fills the field and sets the SSL checkbox from whether the scheme
			// starts with "https".
			URI uri = URI.create(url);
			// evaluate protocol
			useSslCheckBox.setChecked(uri.getScheme().startsWith("https"));
			shownUrl = url;
			// auto-fill URL
			urlField.setText(shownUrl);
			// disable editing of URL and SSL checkbox when editing an existing account
			if (!isNewAccount)
			{
				// For an existing account the URL cannot be edited. onOkClick also keeps the
				// stored url and username and only reads the password.
				urlField.setEnabled(false);
				useSslCheckBox.setEnabled(false);
			}
			// hide URL and status fields if necessary
			if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")) && Boolean.parseBoolean(defaults.getString("hide_url")))
			{
				// Hiding requires both a provider_name default and hide_url "true". Because
				// statusView becomes GONE, the delayed host check and the URL watcher below are
				// not installed.
				urlField.setVisibility(View.GONE);
				findViewById(ViewIds.url_label).setVisibility(View.GONE);
				useSslCheckBox.setVisibility(View.GONE);
				findViewById(ViewIds.description).setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
				TextView signUpView = (TextView) findViewById(ViewIds.sign_up);
				String signUpLink = intent.getStringExtra("sign_up_link");
				if (signUpView != null && !TextUtils.isEmpty(signUpLink))
				{
					signUpView.setMovementMethod(LinkMovementMethod.getInstance());
					signUpView.setText(Html.fromHtml(getString(StringIds.sign_up_message, defaults.getString("provider_name"), signUpLink)));
					signUpView.setVisibility(View.VISIBLE);
				}
			}
		}
		usernameField.setText(username);
		passwordField.setText(password);

		// decode certificate passed to us in the settings
		String encodedCert = getString(StringIds.default_certificate);
		// A certificate configured in resources is decoded once here; a decoding failure is logged
		// and customCertificate stays null.
		if (!TextUtils.isEmpty(encodedCert))
		{
			try
			{
				customCertificate = CodecUtils.decodeCertificate(encodedCert);
			}
			catch (Exception e)
			{
				Logger.error("org.dmfs.carddav.authenticator.AuthenticatorActivity", "could not decode certificate");
			}
		}

		// After recreation, the saved values override whatever the intent supplied above, using
		// the keys that onSaveInstanceState writes.
		if (savedInstanceState != null)
		{
			// get options from saved instance
			urls = savedInstanceState.getStringArrayList("_urls");
			descriptions = savedInstanceState.getStringArrayList("_descriptions");
			accountName = savedInstanceState.getString("_accountname");
			authTokenType = savedInstanceState.getString("_at");
			username = savedInstanceState.getString("_user");
			password = savedInstanceState.getString("_pass");
			url = savedInstanceState.getString("murl");
			readOnly = savedInstanceState.getBoolean("_ro");
			addressBooks = savedInstanceState.getBundle("_addressbooks");
			options = savedInstanceState.getBundle("_options");
			customCertificate = CodecUtils.decodeCertificate(savedInstanceState.getString("_cert"));
		}
		else
		{
			options = new Bundle();

			// initialize default values
			options.putString("http_proxy_host", null);
			// A fresh start uses the default proxy type. A non-empty "http_proxy" extra switches
			// to a custom proxy with that host.
			options.putString("proxy_type", getString(StringIds.default_proxy_type));

			// use proxy address passed to us instead
			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxyAddress = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(proxyAddress))
				{
					options.putString("http_proxy_host", proxyAddress);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}

		}

		// The handler itself is passed as the token, so the callback could later be removed by
		// that token.
		if (statusView.getVisibility() != View.GONE)
		{
			// queue delayed validation of the host name
			handler.postAtTime(delayedCheck, handler, SystemClock.uptimeMillis() + 100);
			// user can recheck URL as she pleases
			urlField.addTextChangedListener(new UrlTextWatcher(this));
		}

	}

	/**
	 * Creates dialogs for every kind of exception that could come up.
	 * 
	 * @param id
	 *            The id passed to us by the view system.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Unknown ids fall through every case and return null.
		AlertDialog dialog = null;
		switch (id)
		{
		/* Creates the progress dialog */
			case 1:
			{
				// Progress dialog 1 can be cancelled by the user, and cancelling hands control to
				// DiscoveryCancelListener.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(StringIds.checking_server));
				progress.setIndeterminate(true);
				progress.setCancelable(true);
				progress.setOnCancelListener(new DiscoveryCancelListener(this));
			}
				break;

			case 5:
			{
				final String alertFormat = getString(StringIds.certificate_message);
				String alertMessage;
				String certDescription = "Could not retrieve certificate.";

				// The message is the certificate_message text followed by the subject CN, the
				// issuer CN and the SHA-1 fingerprint; with no certificate it ends in a fixed
				// English notice.
				if (certificate != null)
				{
					final StringBuilder textBuilder = new StringBuilder();
					final X509Certificate cert = certificate;
					certDescription = "";
					if (cert != null)
					{
						// get all we can from the certificate
						certDescription = textBuilder.append(getString(StringIds.certificate_subject)).append(getCommonName(cert.getSubjectX500Principal()))
							.append("\n\n").append(getString(StringIds.certificate_issuer)).append(getCommonName(cert.getIssuerX500Principal())).append("\n\n")
							.append(getString(StringIds.certificate_fingerprint)).append(AuthenticatorActivity.getFingerprint(cert)).toString();
					}
				}
				// Yes goes to RetryClickListener and No to IgnoreClickListener; both are built
				// with this activity.
				alertMessage = alertFormat + certDescription;

				/* Creates the security exception dialog */
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringIds.certificate_title))
					.setMessage(alertMessage).setPositiveButton(android.R.string.yes, new RetryClickListener(this))
					.setNegativeButton(android.R.string.no, new IgnoreClickListener(this)).create();
			}
				break;

			case 2:
			case 3:
			case 4:
			case 6:
			{
				// Error dialogs share the title, icon and OK button; only the message differs: 2
				// is a failed check, 3 unauthorized, 4 an exception and 6 an invalid URL.
				int messageId = 0;
				/* Let's create the exception dialog */
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(StringIds.error_title)).setIcon(
					android.R.drawable.ic_dialog_alert);
				switch (id)
				{
					case 2:
						messageId = StringIds.check_failed_message;
						break;

					/* Creates the dialog for unauthorized access */
					case 3:
						messageId = StringIds.unauthorized_message;
						break;

					case 4:
						messageId = StringIds.check_exception_message;
						break;

					/* Creates the dialog for empty or invalid URLs entered */
					case 6:
						messageId = StringIds.invalid_url_message;
						break;
				}
				dialog = builder.setMessage(messageId) //
					.setPositiveButton(android.R.string.ok, new NoOpClickListener(this)).create();
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MiscResourceIds.resId, menu);
		return true;
	}

	public void onOkClick(View view)
	{

		// Only new accounts take the URL and user name from the fields; a null URL shows dialog 6
		// and stops.
		if (isNewAccount)
		{
			String shownUrl = getValidatedUrl();
			if (shownUrl == null)
			{
				// something went wrong; show a well-formed dialog
				Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "invalid url: " + shownUrl);
				showDialog(6);
				return;
			}
			url = shownUrl;
			username = usernameField.getText().toString();
		}
		password = passwordField.getText().toString();

		// The check starts only with a non-empty user name and URL; otherwise the click does
		// nothing visible.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(url))
		{
			Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "checking url " + url);
			showDialog(1);
			startCheck(url, username, password);
		}

	}

	/**
	 * Called when a options menu item has been selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == ViewIds.setup_options)
		{
			// The current options go out under the same key that onActivityResult reads back for
			// request 3.
			Intent intent = new Intent(this, SetupOptionsActivity.class);
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent, 3);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Linkifies all TextView tagged with android:id/message.
	 * 
	 * @param id
	 *            The id passed by the view system.
	 * @param dialog
	 *            The dialog to modify.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case 2:
			case 3:
			case 4:
			case 6:
				// Links in the error messages become tappable each time one of these dialogs is
				// about to be shown.
				TextView dialogTv = (TextView) dialog.findViewById(android.R.id.message); // "android:id/message"
				if (dialogTv != null)
				{
					dialogTv.setMovementMethod(LinkMovementMethod.getInstance());
					dialogTv.setLinksClickable(true);
				}
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Stores the options to a {@link Bundle} for later use.
	 * 
	 * @param outState
	 *            The {@link Bundle} for storing the options.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// store data into Bundle
		outState.putStringArrayList("_urls", urls);
		// The keys mirror the restore code in onCreate; the password and the address book map are
		// kept in the Bundle as well.
		outState.putStringArrayList("_descriptions", descriptions);
		outState.putString("murl", url);
		outState.putString("_accountname", accountName);
		outState.putString("_at", authTokenType);
		outState.putString("_user", username);
		outState.putString("_pass", password);
		outState.putBoolean("_ro", readOnly);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putBundle("_options", options);
		// The certificate is saved as an encoded string and only when one is set, so "_cert" may
		// be missing from the saved state.
		if (customCertificate != null)
		{
			outState.putString("_cert", CodecUtils.encodeCertificate(customCertificate));
		}
	}
}
