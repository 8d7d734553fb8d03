/*
 * Drives an OAuth2 sign-in for a CardDAV account inside a single WebView activity, then creates or
 * updates the Android account that holds the resulting tokens. onCreate builds the OAuth2 request,
 * loads its authorization URL and restores saved state. Discovery and authorization threads call
 * back into the static on* methods, which swap dialogs and may ask the user to choose an address
 * book or an account name. Those sub-activities report back through onActivityResult. finishLogin
 * is the single path that writes tokens, user data and sync settings before returning the result
 * to the account manager.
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
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.ProxySettings;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Logger;
import org.dmfs.oauth2.OAuth2Client;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.dmfs.sync.SyncScheduler;
import org.dmfs.util.CodecUtils;

public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{

	/**
	 * OAuth2 client built in onCreate and read later by finishLogin and by the retries in
	 * onActivityResult; onCreate finishes the activity when it cannot be built, so the other
	 * methods can assume it is set.
	 */
	OAuth2Client oauth;
	private final static Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");

	/**
	 * Dialog ids handed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them, so each id must stay distinct.
	 */
	final static int DIALOG_LOGIN_PROGRESS = 1;
	private final static int DIALOG_ERROR_MALFORMEDURL = 2;
	private final static int DIALOG_ERROR_URI = 3;
	private final static int DIALOG_ERROR_SOCKETEXCEPTION = 4;
	final static int DIALOG_CERTIFICATE_INVALID = 5;
	private final static int DIALOG_ERROR_REMOTEEXCEPTION = 6;

	/**
	 * Request codes that onActivityResult uses to tell the account-name screen from the
	 * address-book chooser.
	 */
	private final static int REQUEST_ACCOUNT_NAME = 1;
	private final static int REQUEST_SELECT_ADDRESSBOOK = 2;

	String serverUrl, accountName;
	/**
	 * True when the starting intent had no "account" extra. finishLogin then creates the account
	 * and writes every setting; otherwise it only refreshes the password and auth token.
	 */
	boolean newAccount;
	int requestCode = 2;

	private String authTokenType;
	private AccountManager accountManager;
	private WebView webView;

	/**
	 * Read only by the certificate dialog in onCreateDialog to show subject, issuer and
	 * fingerprint; it may be null there.
	 */
	X509Certificate unverifiedCertificate;
	/**
	 * Certificate from the trusted_certificate resource or restored from saved state; when set,
	 * finishLogin stores it under "CERT".
	 */
	X509Certificate trustedCertificate = null;

	/**
	 * Account options written into the new account; onCreate seeds the proxy keys and finishLogin
	 * adds the rest.
	 */
	Bundle options;

	// the bundle with all address books, key is the address book is the url, value is the name
	Bundle addressBooks;

	/**
	 * Holds only the most recently started discovery or authorization thread.
	 */
	Thread loginThread = null;

	Handler handler = new Handler();

	/**
	 * Summaries shown in the address-book chooser, kept parallel to urls.
	 */
	private ArrayList<String> descriptions = new ArrayList<String>();

	/**
	 * Address-book URLs in the order shown to the user; the index the chooser returns in its "key"
	 * extra is looked up here.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	String userName;

	/**
	 * Read-only flag passed to the account-name screen and stored as "RO"; onActivityResult can
	 * only turn it on.
	 */
	boolean readOnly;

	/**
	 * Copies all entries of the given map into a new {@link Bundle}.
	 * 
	 * @return the bundle or <code>null</code> if the map is <code>null</code>.
	 */
	static Bundle toBundle(Map<String, String> map)
	{
		if (map != null)
		{
			Bundle bundle = new Bundle();
			for (String key : map.keySet())
			{
				bundle.putString(key, map.get(key));
			}
			return bundle;
		}
		return null;
	}

	/**
	 * Returns the SHA-1 digest of the certificate's DER encoding as hex bytes joined by ':'.
	 */
	private static String sha1Fingerprint(X509Certificate cert)
	{
		String fingerprint;
		try
		{
			fingerprint = CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
			// Any failure while encoding or hashing gives an empty fingerprint, so the dialog text
			// can still be built.
			fingerprint = "";
		}
		return fingerprint;
	}

	/**
	 * Collects the common name from a distinguished name by splitting its string form on commas.
	 */
	private static String commonName(X500Principal principal)
	{
		String commonName = "";
		for (String comp : principal.getName().split(",")) // TODO: what if there is a comma within a DN value?
		{
			// Only these three spellings of the attribute name are matched; "cN=" is not.
			if (comp.startsWith("CN=") || comp.startsWith("cn=") || comp.startsWith("Cn="))
			{
				// Values of several CN parts are joined with no separator, so "CN=a,CN=b,O=x"
				// gives "ab". With no CN part the result is empty.
				commonName += comp.substring(3);
			}
		}

		return commonName;
	}

	/**
	 * Turns the OAuth2 token response into an Android account and returns its name, type and auth
	 * token to the account manager. The refresh token becomes the password. The access token,
	 * encoded together with its expiry by OAuth2.encodeToken, becomes the auth token of type
	 * authTokenType. A new account also gets its contacts settings row, its user data and a daily
	 * sync schedule. For an existing account only the password and auth token are replaced. Both
	 * paths then turn on automatic contacts sync and finish the activity.
	 */
	final void finishLogin()
	{
		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "finishLogin()");

		final String accountType = AuthenticatorHelper.getAccountType(OAuthAuthenticatorActivity.this);

		String loginpassword = null;
		String authpassword = null;
		boolean tokensReceived = false;
		try
		{
			// The refresh token becomes the account password, and the access token with its expiry
			// becomes the auth token. On any exception here the error is printed and shown, and
			// no account is created or updated.
			loginpassword = oauth.getRefreshToken();
			authpassword = OAuth2.encodeToken(oauth.getAccessToken(), oauth.getExpiresIn());
			tokensReceived = true;

		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}

		// If no tokens were received, only the remote-error dialog is shown and the activity stays
		// open.
		if (!tokensReceived)
		{
			showDialog(DIALOG_ERROR_REMOTEEXCEPTION);
			return;
		}

		// accountName must be set by now, from the intent, the address-book choice or the
		// account-name screen.
		final Account account = new Account(accountName, accountType);

		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "account created");

		if (newAccount)
		{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
			// Adds a ContactsContract settings row so that the new account's ungrouped contacts
			// are visible and marked for sync.
			OAuthAuthenticatorActivity.this.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

			// These options are passed to addAccountExplicitly; the same keys are then written
			// again through setUserData below.
			this.options.putString("URL", serverUrl);
			this.options.putString("address_book_url", serverUrl);
			this.options.putString("USER", userName);
			this.options.putString("RO", Boolean.toString(readOnly));
			// 86400000 ms is 24 hours, the same period used for the alarm and for the periodic
			// sync below.
			this.options.putString("SYNCINTERVAL", "86400000");
			this.options.putString("sync_im", "true");
			this.options.putString("sync_relations", "true");
			this.options.putString("socket_timeout", getString(StringIds.default_socket_timeout));
			this.options.putString("sync_phonetic_names", "true");
			this.options.putString("authtoken_type", authTokenType);

			// "CERT" is written only when a trusted certificate exists, so later readers must
			// allow the key to be missing.
			if (trustedCertificate != null)
			{
				this.options.putString("CERT", CodecUtils.encodeCertificate(trustedCertificate));
			}

			this.options.putString("USER", userName);
			this.options.putString("group_type", getString(StringIds.default_group_type));
			if ("true".equals(getString(StringIds.use_preemptive_auth)))
			{
				this.options.putString("PREEMPTIVEAUTH", "true");
			}

			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "add account");

			// set periodic sync to true
			this.options.putString("PERIODICSYNC", "true");

			// Both the password and the option bundle go into the new account. The password passes
			// through the same helper used for the auth token below.
			accountManager.addAccountExplicitly(account, Obfuscators.INSTANCE.obfuscate(OAuthAuthenticatorActivity.this, loginpassword), this.options);

			// now set all those options in the account settings
			accountManager.setUserData(account, "URL", serverUrl);
			accountManager.setUserData(account, "address_book_url", serverUrl);
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			accountManager.setUserData(account, "SYNCINTERVAL", "86400000");

			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(StringIds.default_socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "authtoken_type", authTokenType);

			if (trustedCertificate != null)
			{
				String encodedSavedCertificate = CodecUtils.encodeCertificate(trustedCertificate);

				accountManager.setUserData(account, "CERT", encodedSavedCertificate);
			}
			accountManager.setUserData(account, "USER", userName);
			if ("true".equals(getString(StringIds.use_preemptive_auth)))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}

			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "add account");

			// enable periodic sync
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			// The proxy keys are copied from the options seeded in onCreate; http_proxy_host may
			// hold null when no custom proxy was given.
			accountManager.setUserData(account, "proxy_type", this.options.getString("proxy_type"));
			accountManager.setUserData(account, "http_proxy_host", this.options.getString("http_proxy_host"));

			// finally save the password

			accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(OAuthAuthenticatorActivity.this, loginpassword));
			// The auth token is stored under authTokenType, the same type that was saved into
			// "authtoken_type".
			accountManager.setAuthToken(account, authTokenType, Obfuscators.INSTANCE.obfuscate(OAuthAuthenticatorActivity.this, authpassword));

			// activate periodic sync, for the syncable authorities only
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			// On this single API level the daily sync is driven by an inexact repeating wake-up
			// alarm that broadcasts to AutoSyncBroadcastReceiver. Every other level registers a
			// periodic sync through SyncScheduler.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
			{
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, AutoSyncBroadcastReceiver.class), 0);

				// Cancelling the matching PendingIntent first ensures that only one alarm is ever
				// registered for the receiver.
				am.cancel(pi);
				// The first alarm fires one day after now on the elapsed-realtime clock, then
				// about once a day.
				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 86400000L, 86400000L, pi);
			}
			else
				SyncScheduler.addPeriodicSync(account, 86400000L, new Bundle());
		}
		else
		{
			// An existing account only has its password and auth token replaced; its user data and
			// sync schedule are left unchanged.
			accountManager.setPassword(account, Obfuscators.INSTANCE.obfuscate(OAuthAuthenticatorActivity.this, loginpassword));
			accountManager.setAuthToken(account, authTokenType, Obfuscators.INSTANCE.obfuscate(OAuthAuthenticatorActivity.this, authpassword));

		}

		// turn on sync
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);

		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "set sync auto");

		// The result carries the account name, type and the same transformed auth token that was
		// stored, so the caller can use it directly.
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, Obfuscators.INSTANCE.obfuscate(OAuthAuthenticatorActivity.this, authpassword));

		// Hands the result bundle to AccountAuthenticatorActivity, which delivers it to the
		// account manager request when the activity finishes.
		setAccountAuthenticatorResult(intent.getExtras());

		setResult(RESULT_OK, intent);

		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "finish");
		Toast.makeText(this, StringIds.account_created, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Checks whether an account with the given name and account type exists.
	 * 
	 * @param name
	 *            The name of the account.
	 * @param type
	 *            The account type.
	 * @return <code>true</code> if an account with the same name exists, <code>false</code> otherwise.
	 */
	final boolean accountExists(String name, String type)
	{
		// Account names are compared exactly and case-sensitively, and only within the given
		// account type.
		Account[] accounts = accountManager.getAccountsByType(type);
		for (Account account : accounts)
		{
			if (account.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Let's the user choose the address book to synchronize.
	 * 
	 * If there is only one address book, the discovery is started for it directly.
	 */
	final void chooseAddressBook()
	{
		/**
		 * Now let the user choose an address book.
		 * 
		 * Make sure we remove the progress dialog first.
		 */
		if (addressBooks.size() > 1)
		{
			// remove the progress dialog if necessary
			removeDialog(DIALOG_LOGIN_PROGRESS);

			// Opens the generic chooser for one required selection. Its result returns to
			// onActivityResult under REQUEST_SELECT_ADDRESSBOOK.
			Intent selectIntent = new Intent(getBaseContext(), MultiselectActivity.class);
			selectIntent.putExtra("title", getString(StringIds.select_address_book));
			selectIntent.putExtra("back", getString(StringIds.back));
			selectIntent.putExtra("next", "");
			selectIntent.putExtra("multiselect", false);
			selectIntent.putExtra("allowmodify", false);
			selectIntent.putExtra("editcolor", false);
			selectIntent.putExtra("showsummary", true);
			selectIntent.putExtra("showcolors", false);
			selectIntent.putExtra("minsel", 1);

			// The names, descriptions and urls lists are rebuilt together in one pass over the
			// keys, so index i refers to the same address book in all three.
			ArrayList<String> names = new ArrayList<String>();
			urls.clear();
			descriptions.clear();
			for (String key : addressBooks.keySet())
			{
				names.add(addressBooks.getString(key));

				try
				{

					// The summary is the URL's path; a key that is not a valid URI is shown in
					// full.
					descriptions.add(new URI(key).getPath());
				}
				catch (URISyntaxException e)
				{
					descriptions.add(key);
				}
				urls.add(key);

			}
			selectIntent.putStringArrayListExtra("names", names);
			selectIntent.putStringArrayListExtra("summaries", descriptions);
			startActivityForResult(selectIntent, REQUEST_SELECT_ADDRESSBOOK);

		}
		else
		{
			// With exactly one entry its URL and name are taken directly. An empty bundle leaves
			// the one-element array untouched, so serverUrl becomes null.
			serverUrl = addressBooks.keySet().toArray(new String[1])[0];
			accountName = addressBooks.getString(serverUrl);
			startDiscovery(serverUrl);
		}
	}

	/**
	 * Called when the login succeeded. Either asks the user for an account name or finishes the login directly.
	 */
	static void onLoginSucceeded(OAuthAuthenticatorActivity activity)
	{
		// Static entry point called with the activity as an argument. Its first step is to remove
		// the progress dialog.
		activity.removeDialog(DIALOG_LOGIN_PROGRESS);
		Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "login succeded");
		// Unless the skip_account_name resource reads "true", the user picks the account name, and
		// finishLogin runs from onActivityResult.
		if (!Boolean.parseBoolean(activity.getString(StringIds.skip_account_name)))
		{
			Intent intent = new Intent(activity.getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", activity.accountName);
			intent.putExtra("atype", AuthenticatorHelper.getAccountType(activity));
			// Both "rw" and "romessage" carry the same readOnly value.
			intent.putExtra("rw", activity.readOnly);
			intent.putExtra("romessage", activity.readOnly);
			activity.startActivityForResult(intent, REQUEST_ACCOUNT_NAME);
		}
		else
		{
			if ("true".equals(activity.getString(StringIds.user_name_as_account_name)))
			{
				// When the user_name_as_account_name resource is "true", the login user name
				// replaces the address book's name as the account name.
				activity.accountName = activity.userName;
			}
			// An account with the same name and type is never overwritten here; the activity
			// finishes with only a toast and no result set.
			if (!activity.accountExists(activity.accountName, AuthenticatorHelper.getAccountType(activity)))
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
	 * Like the other static callbacks below, this swallows every exception because the activity
	 * may already be finishing when a worker thread reports.
	 */
	static void onSocketError(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(DIALOG_LOGIN_PROGRESS);
			activity.showDialog(DIALOG_ERROR_SOCKETEXCEPTION);
		}
		catch (Exception e)
		{
			// the activity may already be gone
		}
	}

	static void onMalformedUrl(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(DIALOG_LOGIN_PROGRESS);
			activity.showDialog(DIALOG_ERROR_MALFORMEDURL);
		}
		catch (Exception e)
		{
			// the activity may already be gone
		}
	}

	static void onUnauthorized(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(DIALOG_LOGIN_PROGRESS);
			Logger.info("org.dmfs.carddav.authenticator.AuthenticatorActivity", "unauthorized");
			// An existing account is re-authorized even after an unauthorized response, because
			// finishLogin only replaces its tokens. A new account instead gets the URI error
			// dialog.
			if (!activity.newAccount)
			{
				activity.finishLogin();
			}
			else
			{
				activity.showDialog(DIALOG_ERROR_URI);
			}
		}
		catch (Exception e)
		{
			// the activity may already be gone
		}
	}

	static void onCertificateInvalid(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(DIALOG_LOGIN_PROGRESS);
			// Removing the dialog before showing it forces onCreateDialog to rebuild it, so the
			// text reflects the current unverifiedCertificate instead of a cached dialog.
			activity.removeDialog(DIALOG_CERTIFICATE_INVALID);
			activity.showDialog(DIALOG_CERTIFICATE_INVALID);
		}
		catch (Exception e)
		{
			// the activity may already be gone
		}
	}

	static void dismissProgress(OAuthAuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(DIALOG_LOGIN_PROGRESS);
		}
		catch (Exception e)
		{
			// the activity may already be gone
		}
	}

	public final void startDiscovery(String url)
	{
		// The field now points at the new thread; a thread started earlier keeps running without
		// being interrupted.
		loginThread = new OAuthDiscoveryThread(OAuthAuthenticatorActivity.this, url);
		this.loginThread.start();
	}

	public final boolean isAcceptable(CardDavClient client) throws IOException, DavException, DavSyntaxException
	{
		String additionHeader = getString(StringIds.required_header);
		// Accepts the server when no required_header is configured or the header is already
		// present. Only otherwise is detectDav called, after which the header is checked again.
		return TextUtils.isEmpty(additionHeader) || client.getHeaderValue(additionHeader) != null
			|| client.detectDav() && client.getHeaderValue(additionHeader) != null;
	}

	/**
	 * Initiate the login process for the given url in a separate thread.
	 * 
	 * @param url
	 *            The base url of the addressbook.
	 */
	public final void startAuthorization(String url)
	{
		// Runs the address-book thread for the given URL; like startDiscovery, it replaces the
		// loginThread reference.
		this.loginThread = new OAuthAddressbookThread(OAuthAuthenticatorActivity.this, url);
		this.loginThread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{

		if (requestCode == REQUEST_ACCOUNT_NAME)
		{
			if (resultCode == RESULT_OK)
			{
				accountName = data.getStringExtra("aname");
				// The returned flag is OR-ed in, so a true from the account-name screen sets
				// readOnly but a false never clears it.
				readOnly |= data.getBooleanExtra("rw", false);

				finishLogin();
			}
			else
			{

				// Backing out of the account-name screen returns to the address-book chooser when
				// more than one book exists. Otherwise the authorization page is loaded again.
				if (addressBooks != null && addressBooks.size() > 1)
				{
					chooseAddressBook();
				}
				else
				{
					String authUrl = null;
					try
					{
						// Resolve errors are only printed, leaving authUrl null for loadUrl.
						authUrl = oauth.resolve(null);
					}
					catch (OAuthErrorException e)
					{
						e.printStackTrace();
					}
					catch (OAuthException e)
					{
						e.printStackTrace();
					}
					webView.loadUrl(authUrl);
					webView.setWebViewClient(new OAuthWebViewClient(this));
				}
			}
		}
		else if (requestCode == REQUEST_SELECT_ADDRESSBOOK)
		{
			if (resultCode == RESULT_OK)
			{
				// The key is the index into urls built by chooseAddressBook. A missing key gives
				// -1, and the result is then ignored.
				int selkey = data.getIntExtra("key", -1);
				if (selkey >= 0)
				{

					serverUrl = urls.get(selkey);
					accountName = addressBooks.getString(serverUrl);
					// The progress dialog is shown here because chooseAddressBook removed it
					// before opening the chooser.
					showDialog(DIALOG_LOGIN_PROGRESS);
					startDiscovery(serverUrl);
				}
			}
			else
			{
				// Cancelling the chooser sends the user back to the OAuth authorization page.
				String authUrl = null;
				try
				{
					authUrl = oauth.resolve(null);
				}
				catch (OAuthErrorException e)
				{
					e.printStackTrace();
				}
				catch (OAuthException e)
				{
					e.printStackTrace();
				}
				webView.loadUrl(authUrl);
				webView.setWebViewClient(new OAuthWebViewClient(this));

			}
		}

	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		this.accountManager = AccountManager.get(this);

		final Intent intent = getIntent();
		// "url" and "account" are both optional; a null account name marks a new account.
		this.serverUrl = intent.getStringExtra("url");
		this.accountName = intent.getStringExtra("account");
		// The optional "defaults" bundle supplies the provider name used in the title and the auth
		// token type.
		Bundle defaultOptions = intent.getBundleExtra("defaults");

		if (defaultOptions != null)
		{
			String prodiverName = defaultOptions.getString("provider_name");
			if (!TextUtils.isEmpty(prodiverName))
			{
				setTitle(getString(StringIds.title_with_provider, prodiverName));
			}
		}

		newAccount = (accountName == null);

		// Without defaults the auth token type is the intent's data, as the callers set both alike.
		this.authTokenType = defaultOptions != null ? defaultOptions.getString("auth") : intent.getDataString();

		Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", this.authTokenType);

		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);

		try
		{
			// Any of the three reflection exceptions leaves oauth null, which finishes the
			// activity just below.
			oauth = new OAuth2(this, authTokenType).createAuthRequest();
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

		if (oauth == null)
		{
			finish();
			return;
		}

		// This must run before resolve below, whose result is the URL loaded into the web
		// view.
		oauth.authenticate("http://localhost:7899");

		String authUrl = null;
		try
		{
			// The resolved URL is loaded into the web view at the end of onCreate. Errors are only
			// printed and leave it null.
			authUrl = oauth.resolve(null);

		}
		catch (OAuthErrorException e)
		{
			e.printStackTrace();
		}
		catch (OAuthException e)
		{
			e.printStackTrace();
		}

		// A certificate configured in resources is trusted in advance; if it cannot be decoded,
		// only an error is logged.
		String certificate = getString(StringIds.trusted_certificate);

		if (!TextUtils.isEmpty(certificate))
		{
			try
			{
				this.trustedCertificate = CodecUtils.decodeCertificate(certificate);
			}
			catch (Exception e)
			{
				Logger.error("org.dmfs.carddav.authenticator.AuthenticatorActivity", "could not decode certificate");
			}
		}

		// Saved state overrides the values read from the intent. The address-book list, options
		// and certificate come back from the same keys that onSaveInstanceState writes.
		if (icicle != null)
		{
			this.urls = icicle.getStringArrayList("_urls");
			this.descriptions = icicle.getStringArrayList("_descriptions");

			accountName = icicle.getString("_accountname");
			this.authTokenType = icicle.getString("_at");
			this.userName = icicle.getString("_user");
			this.serverUrl = icicle.getString("murl");
			this.readOnly = icicle.getBoolean("_ro");
			this.addressBooks = icicle.getBundle("_addressbooks");
			this.options = icicle.getBundle("_options");
			// "_cert" is written only when a certificate existed, so this may decode a missing
			// value.
			this.trustedCertificate = CodecUtils.decodeCertificate(icicle.getString("_cert"));

		}
		else
		{

			// On first start the options begin with the system HTTP proxy and no custom host.
			this.options = new Bundle();

			this.options.putString("http_proxy_host", null);
			this.options.putString("proxy_type", "system_http_proxy");

			// check we got an proxy to set up
			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxy = intent.getStringExtra("http_proxy");
				// A non-empty "http_proxy" extra switches the options to a custom proxy with that
				// host.
				if (!TextUtils.isEmpty(proxy))
				{
					this.options.putString("http_proxy_host", proxy);
					this.options.putString("proxy_type", "custom_http_proxy");
				}
			}
		}

		Logger.verbose("org.dmfs.carddav.authenticator.AuthenticatorActivity", "proxy: " + AuthenticatorActivity.getProxyHost(this, this.options));

		// The proxy is applied before the page loads and again afterwards. Both calls use the host
		// that AuthenticatorActivity derives from the options.
		ProxySettings.setProxy(this, webView, AuthenticatorActivity.getProxyHost(this, this.options));

		webView.setWebViewClient(new OAuthWebViewClient(this));
		webView.loadUrl(authUrl);

		ProxySettings.setProxy(this, webView, AuthenticatorActivity.getProxyHost(this, this.options));
	}

	/**
	 * Dialogs of this activity.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;

		// Called once per id while a dialog is cached. removeDialog discards the cached one, so
		// the next showDialog builds it afresh.
		switch (id)
		{
			case DIALOG_LOGIN_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(StringIds.login_progress));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				// Cancelling the progress dialog is handled by OAuthCancelListener.
				progressDialog.setOnCancelListener(new OAuthCancelListener(this));
				break;

			case DIALOG_ERROR_MALFORMEDURL:
			case DIALOG_ERROR_URI:
			case DIALOG_ERROR_SOCKETEXCEPTION:
			case DIALOG_ERROR_REMOTEEXCEPTION:
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(StringIds.error_title)).setIcon(
					android.R.drawable.ic_dialog_alert);
				// The four error ids share one builder and differ only in their message string.
				int messageId = 0;
				switch (id)
				{
					case DIALOG_ERROR_MALFORMEDURL:
						messageId = StringIds.error_malformed_url;
						break;
					case DIALOG_ERROR_URI:
						messageId = StringIds.error_uri;
						break;
					case DIALOG_ERROR_SOCKETEXCEPTION:
						messageId = StringIds.error_socket;
						break;
					case DIALOG_ERROR_REMOTEEXCEPTION:
						messageId = StringIds.error_remote;
						break;
				}
				// The OK button of every error dialog uses OAuthDismissListener.
				dialog = builder.setMessage(messageId).setPositiveButton(android.R.string.ok, new OAuthDismissListener(this)).create();
				break;

			case DIALOG_CERTIFICATE_INVALID:
				// get short info from the certifactions
				String x509info = "Could not retrieve certificate.";
				// Without a captured certificate the message ends with a fixed notice instead of
				// certificate details.
				if (unverifiedCertificate != null)
				{
					X509Certificate cert = unverifiedCertificate;
					x509info = "";
					if (cert != null)
					{
						// Shows only the CN values of subject and issuer, plus the SHA-1
						// fingerprint; either name may be empty.
						x509info = getString(StringIds.certificate_subject) + commonName(cert.getSubjectX500Principal()) + "\n\n"
							+ getString(StringIds.certificate_issuer) + commonName(cert.getIssuerX500Principal()) + "\n\n"
							+ getString(StringIds.certificate_fingerprint) + sha1Fingerprint(cert);

					}

				}

				// Yes triggers OAuthRetryListener and No triggers OAuthIgnoreListener.
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringIds.certificate_invalid_title))
					.setMessage(getString(StringIds.certificate_invalid_message) + x509info).setPositiveButton(android.R.string.yes, new OAuthRetryListener(this))
					.setNegativeButton(android.R.string.no, new OAuthIgnoreListener(this)).create();
				break;

			default:
				// Unknown ids return null, so showDialog creates no dialog for them.
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_ERROR_MALFORMEDURL:
			case DIALOG_ERROR_URI:
			case DIALOG_ERROR_SOCKETEXCEPTION:
			case DIALOG_ERROR_REMOTEEXCEPTION:
				// Runs before every display of a cached dialog, so the links in the error messages
				// stay clickable each time.
				TextView message = (TextView) dialog.findViewById(android.R.id.message);
				if (message != null)
				{
					message.setMovementMethod(LinkMovementMethod.getInstance());
					message.setLinksClickable(true);
				}
				break;
		}

		super.onPrepareDialog(id, dialog);
	}

	// Used for preserving the login state.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves the same keys that onCreate reads back when it receives a non-null bundle.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("_urls", this.urls);
		savedInstanceState.putStringArrayList("_descriptions", this.descriptions);
		savedInstanceState.putString("murl", this.serverUrl);
		savedInstanceState.putString("_accountname", this.accountName);
		savedInstanceState.putString("_at", this.authTokenType);
		savedInstanceState.putString("_user", this.userName);
		savedInstanceState.putBoolean("_ro", this.readOnly);
		savedInstanceState.putBundle("_addressbooks", this.addressBooks);
		savedInstanceState.putBundle("_options", this.options);

		// The certificate is saved only when one is trusted, as its encoded string form.
		if (this.trustedCertificate != null)
			savedInstanceState.putString("_cert", CodecUtils.encodeCertificate(this.trustedCertificate));
	}
}
