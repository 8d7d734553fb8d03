package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import external.android.provider.ProviderConstants;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.LookupCallback;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.carddav.authenticator.UrlLabelResolver;
import org.dmfs.caldav.lib.LayoutIds;
import org.dmfs.caldav.lib.ResourceIds;
import org.dmfs.caldav.lib.StringIds;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.entities.EventStore;
import org.dmfs.log.Logger;
import org.dmfs.sync.SyncScheduler;
import org.dmfs.tasks.TaskStore;
import org.dmfs.util.CodecUtils;

/**
 * Main Authenticator that provides user interaction.
 * 
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements LookupCallback
{
	/**
	 * Sent to GetAccountNameActivity as the initial "rw" value.
	 */
	private static final boolean DEFAULT_READ_WRITE = ProviderConstants.WRITABLE;

	public static final int[] COLOR_PALETTE = { -4194304, -16728064, -16777024, -4145152, -16727872, -4194112, -8372224, -16744384,
		-12582784, -8388544, -12550144, -16760704, -8388608, -16744448, -16777088, -8355840, -8388480, -16744320, -65536, -16711936,
		-16776961, -32768, -8323328, -8388353, -65408, -16711808, -16744193 };

	private final static Pattern URL_HOST_PATTERN = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

	static final Pattern MAILTO_PATTERN = Pattern.compile("mailto:(.*)");

	private AccountManager accountManager;

	// the message view.
	private TextView messageView;

	// the url field
	EditText urlField;

	// the user name field
	private EditText usernameField;

	// the password field
	private EditText passwordField;

	// if this is true, we are adding a new account
	boolean addingNewAccount;

	// subthread for client initialization
	Thread loginThread = null;

	// handler to post delayed tasks
	Handler handler = new Handler();

	// the auth token type of this account.
	private String authTokenType;

	boolean finished = false;

	// the SSL checkbox
	CheckBox sslCheckBox;

	// the user specified options
	Bundle options;

	// true if the account is read-only.
	private boolean readOnly = false;

	/**
	 * The account name. This can be patched by the user.
	 */
	String accountName;

	// server data
	String username;

	String password;

	/**
	 * The discovered calendars.
	 */
	Map<String, String> calendarMap;

	// additional calendar data
	ArrayList calendarNames = new ArrayList();

	ArrayList calendarUrls = new ArrayList();

	ArrayList calendarSummaries = new ArrayList();

	ArrayList calendarKeys = new ArrayList();

	ArrayList calendarColors = new ArrayList();

	String principalUrl = null;

	// true if we should sync the color and calendar name (updated from the multiselect activity)
	private boolean updateColorOrName = true;

	// if not null, this contains the accepted certificate that is stored with the account
	X509Certificate serverCertificate = null;

	// if not null, this contains the certificate that is shown to the user
	X509Certificate certificate;

	// calendar data, keyed by calendar URL
	Bundle calendarData;

	String serverUrl;

	/**
	 * Returns the SHA-1 digest of the DER encoding as hex separated by ":". Any failure yields "".
	 */
	private static String certificateFingerprint(X509Certificate certificate)
	{
		String result = "";

		try
		{
			result = CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
			// do nothing
		}

		return result;
	}


	/**
	 * getName() returns the RFC 2253 form, so parts carry no leading space. Every CN value is
	 * appended with no separator, e.g. "CN=host,O=Org" gives "host".
	 */
	private static String commonNameOf(X500Principal principal)
	{
		String[] parts = principal.getName().split(",");
		String result = "";

		for (String s : parts)
		{
			if (s.startsWith("CN=") || s.startsWith("cn=") || s.startsWith("Cn="))
			{
				result += s.substring(3);
			}
		}

		return result;
	}


	/**
	 * Both conditions must hold: the resource flag parses as "true" and the named content provider
	 * is installed.
	 */
	public static boolean isTaskSyncEnabled(Context context)
	{
		return Boolean.parseBoolean(context.getString(StringIds.fruux_support_enabled))
			&& context.getPackageManager().resolveContentProvider("com.fruux.android", 0) != null;
	}


	/**
	 * The match is exact and case-sensitive on the account name.
	 */
	private boolean hasAccountNamed(String accountName, String accountType)
	{
		Account[] accounts = accountManager.getAccountsByType(accountType);
		boolean exists = false;

		for (Account item : accounts)
		{
			if (item.name.equals(accountName))
			{
				exists = true;
				break;
			}
		}

		return exists;

	}


	public static boolean isLongTermSyncEnabled(Context context)
	{
		return Boolean.parseBoolean(context.getString(StringIds.enable_long_term_sync));
	}


	/**
	 * Creates the new account using AccountManager, optionally create additional calendars and activate automatic syncing for the account.
	 */
	final void finishLogin()
	{
		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "finishLogin()");

		boolean initFruuxProvider = isTaskSyncEnabled(this);
		boolean initEventProvider = isLongTermSyncEnabled(this);

		// create a new account
		final Account account = new Account(accountName, AuthenticatorHelper.getAccountType(this));

		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "account created");

		// The stored password is the serialized credentials secret, not the raw password. The same
		// value is later passed to setPassword.
		String password = new UserCredentialsSecret(this, username, this.password).toString();

		// A server URL containing this host overrides the token type taken from the intent data
		// before it is written to "authtoken_type".
		if (serverUrl.contains("caldav.icloud.com"))
		{
			authTokenType = "mmeauthtoken:";
		}

		if (this.addingNewAccount)
		{
			// create an account with empty password and user data
			Bundle userdata = new Bundle();

			// put the initial data into the account.
			userdata.putString("URL", (String) calendarUrls.get(0));
			userdata.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			userdata.putString("HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				userdata.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				userdata.putString("enforce_dtend", "true");
			}
			userdata.putString("USER", username);
			userdata.putString("VERSION", "1");
			userdata.putString("RO", Boolean.toString(readOnly));
			if (serverCertificate != null)
			{
				userdata.putString("CERT", CodecUtils.encodeCertificate(serverCertificate));
			}

			userdata.putString("USER", username);
			userdata.putString("PERIODICSYNC", "true");
			userdata.putString("long_term_sync", "true");
			userdata.putString("SYNCINTERVAL", getString(StringIds.default_sync_interval));
			userdata.putString("long_term_sync_interval", getString(StringIds.default_long_term_sync_interval));
			userdata.putString("SYNCRANGEPAST", getString(StringIds.default_sync_range_past));
			userdata.putString("SYNCRANGEFUTURE", getString(StringIds.default_sync_range_future));
			userdata.putString("long_term_sync_range_past", getString(StringIds.default_long_term_sync_range_past));
			userdata.putString("long_term_sync_range_future", getString(StringIds.default_long_term_sync_range_future));
			userdata.putString("sync_attendees", getString(StringIds.default_sync_attendees));
			userdata.putString("authtoken_type", authTokenType);

			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "add account ");
			// addAccountExplicitly stores nothing when an account with this name and type already
			// exists, so every value is written again one by one below.
			this.accountManager.addAccountExplicitly(account, password, userdata);
			// set the user data once more
			this.accountManager.setUserData(account, "URL", (String) calendarUrls.get(0));
			this.accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			this.accountManager.setUserData(account, "HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				this.accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				this.accountManager.setUserData(account, "enforce_dtend", "true");
			}
			this.accountManager.setUserData(account, "USER", username);
			this.accountManager.setUserData(account, "VERSION", "1");
			this.accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (serverCertificate != null)
			{
				String cert_str = CodecUtils.encodeCertificate(serverCertificate);
				this.accountManager.setUserData(account, "CERT", cert_str);
			}

			this.accountManager.setUserData(account, "USER", username);
			this.accountManager.setUserData(account, "PERIODICSYNC", "true");
			this.accountManager.setUserData(account, "long_term_sync", "true");
			this.accountManager.setUserData(account, "SYNCINTERVAL", getString(StringIds.default_sync_interval));
			this.accountManager.setUserData(account, "long_term_sync_interval", getString(StringIds.default_long_term_sync_interval));
			this.accountManager.setUserData(account, "SYNCRANGEPAST", getString(StringIds.default_sync_range_past));
			this.accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(StringIds.default_sync_range_future));
			this.accountManager.setUserData(account, "long_term_sync_range_past", getString(StringIds.default_long_term_sync_range_past));
			this.accountManager.setUserData(account, "long_term_sync_range_future", getString(StringIds.default_long_term_sync_range_future));
			this.accountManager.setUserData(account, "authtoken_type", authTokenType);

			if (!updateColorOrName || !Boolean.parseBoolean(getString(StringIds.sync_color_and_name)))
			{
				// don't sync calendar name and color
				this.accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			this.accountManager.setUserData(account, "sync_attendees", getString(StringIds.default_sync_attendees));

			// fill calendar store
			EventStore s = new EventStore(this, accountName, AuthenticatorHelper.getAccountType(this));
			// t stays null unless initFruuxProvider is true. Every use of t is guarded by the same
			// flag.
			TaskStore t = null;
			if (initFruuxProvider)
			{
				t = new TaskStore(this, accountName, AuthenticatorHelper.getAccountType(this));
			}

			// calendarNames, calendarUrls and calendarColors are parallel lists read by the same
			// index. calendarData must hold a bundle for every URL, or getStringArrayList fails on
			// null. calendarKeys holds the selected indices, and contains(ip) autoboxes ip to
			// compare Integer values.
			for (int ip = 0, n = calendarNames.size(); ip < n; ip++)
			{
				String url = (String) calendarUrls.get(ip);
				Bundle calData = calendarData.getBundle(url);
				ArrayList<String> components = calData.getStringArrayList("components");
				// && binds tighter than ||, so the VTIMEZONE test is true only when it is the sole
				// component. A collection with no component list, or an empty one, goes to both
				// stores.
				if (initEventProvider && (components == null || components.size() == 0 || components.contains("VEVENT")
					|| components.contains("VTIMEZONE") && components.size() == 1))
					// this contains VEVENT, no components at all or only VTIMEZONE
					s.addCalendar((String) calendarNames.get(ip), url, ((Integer) calendarColors.get(ip)).intValue(),
						calendarKeys.contains(ip));
				if (initFruuxProvider && (components == null || components.size() == 0 || components.contains("VTODO")
					|| components.contains("VTIMEZONE") && components.size() == 1))
				{
					t.addTaskList((String) calendarNames.get(ip), url, ((Integer) calendarColors.get(ip)).intValue(),
						calendarKeys.contains(ip));
				}

			}
			// Calendars are only added when initEventProvider is true, so the commit is guarded
			// the same way.
			if (initEventProvider)
			{
				s.commit();
			}

			if (initFruuxProvider)
			{
				t.commit();
			}

			this.accountManager.setPassword(account, password);

		}
		else
		{
			// On re-login only the password is replaced. User data, calendars and stores are left
			// as they were.
			this.accountManager.setPassword(account, password);
		}

		ContentResolver.setSyncAutomatically(account, ProviderConstants.AUTHORITY, initEventProvider);
		// 0 marks the account as not syncable; the task authority stays unknown (-1), so the
		// initialization sync of TaskSyncAdapter adds the task lists once a task app is installed.
		ContentResolver.setIsSyncable(account, ProviderConstants.AUTHORITY, initEventProvider ? 1 : 0);
		ContentResolver.setSyncAutomatically(account, "com.fruux.android", initFruuxProvider);
		ContentResolver.setIsSyncable(account, "com.fruux.android", initFruuxProvider ? 1 : -1);

		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "set sync auto");

		final Intent intent = new Intent();

		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthenticatorHelper.getAccountType(this));

		Bundle SyncExtras = new Bundle();
		// This first periodic sync is registered before "sync_window" is put into SyncExtras. The
		// interval resources must parse as a decimal long, or Long.valueOf throws
		// NumberFormatException.
		SyncScheduler.addPeriodicSync(account, Long.valueOf(getString(StringIds.default_sync_interval)), SyncExtras);
		if (initEventProvider)
		{
			SyncExtras.putString("sync_window", "long_term");
			SyncScheduler.addPeriodicSync(account, Long.valueOf(getString(StringIds.default_long_term_sync_interval)), SyncExtras,
				ProviderConstants.AUTHORITY);
		}

		// AccountAuthenticatorActivity hands this bundle to the AccountManager caller when
		// finish() runs, so it must be set before finish().
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		Toast.makeText(this, getString(StringIds.account_created), Toast.LENGTH_LONG).show();

		Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "finish");

		NextStepsActivity.startNextSteps(this, getString(StringIds.next_steps_title),
			getString(StringIds.next_steps_message, getString(StringIds.product_name),
				org.dmfs.carddav.authenticator.AuthenticatorActivity.describeProviders(this, account)), account);
		finish();
	}


	/**
	 * Shows the dialog that lets the user select which calendar should be created.
	 */
	final void showCalendarSelection()
	{
		// calendarMap must be set before this is called. With an empty map nothing happens and the
		// progress dialog stays open.
		if (calendarMap.size() > 0)
		{
			// close old dialog and start selection screen
			this.removeDialog(1);
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(StringIds.select_calendars_title));
			intent.putExtra("back", getString(StringIds.back));
			intent.putExtra("next",
				Boolean.parseBoolean(getString(StringIds.skip_account_name_step)) ? getString(StringIds.finish) : getString(StringIds.next));
			intent.putExtra("multiselect", true);
			intent.putExtra("allowmodify", true);
			intent.putExtra("editcolor", true);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", true);
			intent.putExtra("minsel", 1);
			intent.putExtra("select_all", Boolean.parseBoolean(getString(StringIds.select_all_calendars)));
			intent.putStringArrayListExtra("names", calendarNames);
			intent.putIntegerArrayListExtra("keys", calendarKeys);
			intent.putIntegerArrayListExtra("colors", calendarColors);
			intent.putStringArrayListExtra("summaries", calendarSummaries);
			// The result comes back in onActivityResult under request code 2.
			startActivityForResult(intent, 2);
		}
	}


	static void showNoCalendarsDialog(AuthenticatorActivity activity)
	{
		activity.removeDialog(1);
		activity.showDialog(4);
	}


	static void showConnectionErrorDialog(AuthenticatorActivity activity)
	{
		// Every exception here is swallowed, so the caller never learns whether the dialog was
		// shown.
		try
		{
			activity.removeDialog(1);
			activity.showDialog(2);
		}
		catch (Exception e)
		{
			// do nothing
		}
	}


	static void handleUnauthorized(AuthenticatorActivity activity)
	{
		// Every exception here is swallowed, so the caller never learns whether a dialog was
		// shown.
		try
		{
			activity.removeDialog(1);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "unauthorized");
			// During re-login, too, an unauthorized answer shows the authentication error, and the
			// entered password is not stored.
			activity.showDialog(3);
		}
		catch (Exception e)
		{
			// do nothing
		}
	}


	static void showCertificateDialog(AuthenticatorActivity activity)
	{
		activity.removeDialog(1);
		// onCreateDialog runs only once per id while the dialog is cached. Removing it first
		// forces the message to be rebuilt from the current certificate.
		activity.removeDialog(5);
		activity.showDialog(5);
	}


	/**
	 * Validates user input and returns a valid HTTP URL or null if the input isn't valid.
	 * 
	 * @return a valid URL or null if the user input wasn't valid.
	 */
	public final String getServerUrl()
	{
		String host = urlField.getText().toString().trim();
		// Empty input returns "" rather than null. onOkClick accepts "" as a URL, but the later
		// isEmpty check keeps the login from starting.
		if (host.length() == 0)
		{
			host = "";
		}
		else
		{
			// if no URL was passed in, try to resolve the input as a label
			String urlExtra = this.getIntent().getStringExtra("url");
			// The input is resolved as a label only when the launching intent carried no URL with
			// a host.
			if (urlExtra == null || Uri.parse(urlExtra).getHost() == null)
			{
				UrlLabelResolver urlResolver = UrlLabelResolver.INSTANCE;
				String resolved = urlResolver.resolveLabel(this, host);
				if (resolved != null)
				{
					host = resolved;
				}
			}
			// now test if the URL is valid
			if (host.matches("(http(s?)://)?([a-zA-Z0-9-]+)((\\.[a-zA-Z0-9-]+)+)?(:\\d+)?(/.*)?"))
			{
				// valid host name or ip address
				try
				{
					// if the scheme is missing fix it
					if (!host.startsWith("http://") && !host.startsWith("https://"))
					{
						host = (sslCheckBox.isChecked() ? "https://" : "http://") + host;
					}

					// we need at least one host name
					if (URI.create(host).getHost() == null)
					{
						Matcher m;
						if ((m = URL_HOST_PATTERN.matcher(host)).find())
						{
							// user specified a numeric IP address with leading zeros which is not allowed in URI.create(), fix it
							host = m.replaceFirst("$1$3$4$5$6");
							Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "fixed URL: " + host);
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					// host name contains invalid characters, encode them
					host = Uri.encode(host, ":/.%");
					urlField.setText(host);
				}
			}
			else
			{
				// invalid URI
				host = null;
			}
		}
		return host;
	}


	/**
	 * Shows the message in the message box.
	 * 
	 * @param message
	 *            the message
	 */
	public final void showMessage(String message)
	{
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}


	/**
	 * Starts the login thread.
	 * 
	 * @param server
	 *            the URL of the server
	 * @param username
	 *            the user name
	 * @param password
	 *            the password
	 */
	public final void startLogin(String server, String username, String password)
	{
		loginThread = new CalendarDiscoveryThread(this, server, username, password);
		loginThread.start();
	}


	@Override
	public final void onHostResolved(String host, InetAddress address)
	{
		String hostname = getServerUrl();

		// A lookup result is acted on only if it is for the host currently in the field. Results
		// for text the user has since changed are ignored.
		if (address == null && !TextUtils.isEmpty(hostname) && host.equals(Uri.parse(hostname).getHost()))
		{
			// show message
			showMessage(getString(StringIds.host_not_found));
		}
		else if (!TextUtils.isEmpty(hostname) && host.equals(Uri.parse(hostname).getHost()))
		{
			hideMessage();

		}
	}


	public final boolean isAcceptable(CalDavClient client) throws IOException, DavException, DavSyntaxException
	{
		// accept all clients if no filter is configured
		String showEntries = this.getString(StringIds.calendar_filter);
		// An empty filter resource accepts every client.
		return TextUtils.isEmpty(showEntries) || client.getHeader(showEntries) != null
			|| client.isCalDavServer() && client.getHeader(showEntries) != null;
	}


	/**
	 * Hide the message box.
	 */
	public final void hideMessage()
	{
		// hide message
		messageView.setVisibility(View.INVISIBLE);
	}


	/**
	 * Called when the user clicks the ssl checkbox. We have to modify the URL accordingly.
	 * 
	 * @param view
	 *            the check mark box.
	 */
	public void clickUseSsl(View view)
	{
		String serverurl = urlField.getText().toString().trim();
		// Only an existing scheme prefix is switched. Input without a scheme gets its scheme from
		// the checkbox in getServerUrl.
		if (serverurl.startsWith("http:") && sslCheckBox.isChecked())
		{
			urlField.setText(serverurl.replaceFirst("http:", "https:"));
		}
		else if (serverurl.startsWith("https:") && !sslCheckBox.isChecked())
		{
			urlField.setText(serverurl.replaceFirst("https:", "http:"));
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1) // GetAccountNameActivity activity
		{
			if (resultCode == Activity.RESULT_OK)
			{
				this.accountName = data.getStringExtra("aname");
				this.readOnly = this.readOnly || !data.getBooleanExtra("rw", true);
				this.finishLogin();
			}
			else
			{
				// re-open calendar selection dialog
				this.showCalendarSelection();
			}
		}
		else if (requestCode == 2) // MultiselectActivity activity
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// get selection
				this.calendarNames = data.getStringArrayListExtra("names");
				this.calendarKeys = data.getIntegerArrayListExtra("keys");
				this.calendarColors = data.getIntegerArrayListExtra("colors");
				// If the user changed a color or name in the selection, name and color sync is
				// turned off, so finishLogin writes "sync_color_and_name" as false.
				this.updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);

				// show next activity
				showDialog(1);
				this.removeDialog(1);

				Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "login succeded");

				// add user info to account name if necessary
				URI uri = URI.create(this.serverUrl);

				if (TextUtils.isEmpty(this.accountName))
				{
					if (!this.username.contains("@"))
					{
						// append host- or fully-qualified domain-name to user name
						if (!TextUtils.isEmpty(getString(StringIds.account_name_domain)))
						{
							this.accountName = this.username + "@" + getString(StringIds.account_name_domain);
						}
						else
						{
							this.accountName = this.username + "@" + uri.getHost();
						}
					}
					else
					{
						// username is already an email address
						this.accountName = this.username;
					}
				}

				// check whether the account name step is skipped
				if (!Boolean.parseBoolean(this.getString(StringIds.skip_account_name_step)))
				{
					// let the user enter the account name
					Intent intent = new Intent(this.getBaseContext(), GetAccountNameActivity.class);
					intent.putExtra("aname", this.accountName); // account Name
					intent.putExtra("atype", AuthenticatorHelper.getAccountType(this)); // account type
					intent.putExtra("rw", DEFAULT_READ_WRITE); // write permissions
					intent.putExtra("romessage", this.readOnly);

					// enter account name and finish login proceedure
					startActivityForResult(intent, 1);
				}
				else if (!hasAccountNamed(this.accountName, AuthenticatorHelper.getAccountType(this)))
				{
					// create account and start sync instantly
					this.finishLogin();
				}
				else
				{
					Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
		else if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		accountManager = AccountManager.get(this);
		final Intent intent = getIntent();
		serverUrl = intent.getStringExtra("url");

		accountName = intent.getStringExtra("accountname");
		// A new account is being added exactly when the intent carries no "accountname" extra.
		addingNewAccount = (accountName == null);

		// The token type comes from the intent data and may be null. finishLogin stores it as it
		// is.
		authTokenType = intent.getDataString();

		Bundle defaults = intent.getBundleExtra("defaults");
		if (defaults != null)
		{
			String provider_name = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(provider_name))
			{
				setTitle(getString(StringIds.title_with_provider, provider_name));
			}
		}

		setContentView(LayoutIds.new_account);
		messageView = (TextView) this.findViewById(ViewIds.message);
		urlField = (EditText) this.findViewById(ViewIds.url);
		sslCheckBox = (CheckBox) this.findViewById(ViewIds.use_ssl);
		usernameField = (EditText) this.findViewById(ViewIds.username);
		passwordField = (EditText) this.findViewById(ViewIds.password);
		TextView descriptionTextView = (TextView) this.findViewById(ViewIds.description);
		if (descriptionTextView != null)
		{
			descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
			descriptionTextView.setText(Html.fromHtml(getString(StringIds.setup_description)));
		}
		TextView pleaseTextView = (TextView) this.findViewById(ViewIds.login_prompt);
		pleaseTextView.setText(getString(StringIds.login_prompt_text));

		// unclutter the UI by hiding the server URL soecification view
		if (!TextUtils.isEmpty(serverUrl) && defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name"))
			&& Boolean.parseBoolean(defaults.getString("hide_url")))
		{
			urlField.setVisibility(View.GONE);
			this.findViewById(ViewIds.url_label).setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			this.findViewById(ViewIds.description).setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			TextView signUpView = (TextView) this.findViewById(ViewIds.sign_up);

			// only show this if we have a URL to sign up
			String signUp = intent.getStringExtra("sign_up_link");
			if (signUpView != null && !TextUtils.isEmpty(signUp))
			{
				signUpView.setMovementMethod(LinkMovementMethod.getInstance());
				signUpView.setText(Html.fromHtml(getString(StringIds.sign_up_link_format, defaults.getString("provider_name"), signUp)));
				signUpView.setVisibility(View.VISIBLE);
			}
		}

		if (savedInstanceState == null)
		{
			if (!TextUtils.isEmpty(serverUrl))
			{
				// set the server URL
				URI uri = URI.create(serverUrl);
				// serverUrl must include a scheme, or getScheme() returns null here. URI.create
				// throws on a malformed URL.
				sslCheckBox.setChecked(uri.getScheme().startsWith("https"));
				urlField.setText(serverUrl.toString());

				if (!this.addingNewAccount)
				{
					// disable these options during re-login
					this.urlField.setEnabled(false);
					this.sslCheckBox.setEnabled(false);
				}
			}

			// set defaults
			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				// no defaults set, initialize bundle
				options = new Bundle();
			}

			// apply defaults
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}

			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(StringIds.default_preemptive_auth));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				// An older "enforce_dtend" value is carried over as "convergence_workaround".
				if (options.containsKey("enforce_dtend"))
				{
					// keep old behavior
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				}
				else
				{
					options.putString("convergence_workaround", getString(StringIds.default_convergence_workaround));
				}
			}

			// get username and password from the intent
			username = intent.getStringExtra("username");
			password = intent.getStringExtra(AccountManager.KEY_PASSWORD);

			// if user name is set, fill in the box
			if (username != null)
			{
				usernameField.setText(username);
				if (!TextUtils.isEmpty(serverUrl))
				{
					// the server URL is filled in and cannot be edited. So place the focus on the password field.
					this.passwordField.requestFocus();

					if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")))
					{
						// disable the username field as it cannot be edited, too.
						this.usernameField.setEnabled(false);
					}
				}
			}

			// if password is set, fill in the box
			if (password != null)
			{
				passwordField.setText(password);
			}
		}

		if (messageView.getVisibility() != View.GONE)
		{
			// check the url right away if the message box is visible
			handler.postAtTime(hideMessageTask, handler, SystemClock.uptimeMillis() + 100);

			// The URL watcher is only installed while the message box can be shown.
			urlField.addTextChangedListener(new UrlTextWatcher(this));
		}

	}

	/**
	 * Runnable that is posted shortly after startup while the message box is visible.
	 */
	Runnable hideMessageTask = new HostLookupRunnable(this);


	/**
	 * Creates the dialogs of this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog = null;
		String message;
		DialogInterface.OnClickListener onClickListener;

		switch (id)
		{
			// Dialog ids: 1 discovery progress, 2 connection error, 3 bad authentication, 4 no
			// calendars, 5 certificate, 6 invalid URL.
			case 1: // calendar discovery
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(StringIds.discovering_calendars));
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DiscoveryCancelListener(this));
				return dialog;
			case 2:
			case 3: // Bad authentication
			case 4: // No calendars found
			case 6: // invalid URL
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(StringIds.error_title))
					.setIcon(android.R.drawable.ic_dialog_alert);
				switch (id)
				{
					case 2:
						message = getString(StringIds.error_connection);
						break;
					case 3: // Bad authentication
						message = getString(StringIds.error_authentication);
						break;
					case 4: // no calendars found
						message = getString(StringIds.error_no_calendars);
						break;
					case 6:
						message = getString(StringIds.error_invalid_url);
						break;
					default:
						message = null;
				}

				// add positive button
				builder = builder.setMessage(message).setPositiveButton(android.R.string.ok, new AuthenticatorIgnoreClickListener(this));

				// add "send setup log"-button
				onClickListener = new SendSetupLogListener(this);
				builder = builder.setNeutralButton(StringIds.send_setup_log, onClickListener);

				return builder.create();

			case 5: // invalid certificate
				message = "Could not retrieve certificate.";
				X509Certificate cert;
				if ((cert = this.certificate) != null)
				{
					// get server name and fingerprint
					String server = commonNameOf(cert.getSubjectX500Principal());
					String issuer = commonNameOf(cert.getIssuerX500Principal());
					String fingerprint = certificateFingerprint(cert);
					message = "";

					if (cert != null)
					{
						// create message
						message = getString(StringIds.certificate_server) + server + "\n\n" + getString(StringIds.certificate_issuer) + issuer + "\n\n"
							+ getString(StringIds.certificate_fingerprint) + fingerprint;
					}
				}

				// show invalid certificate dialog
				builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringIds.invalid_certificate_title))
					.setMessage(getString(StringIds.invalid_certificate_message) + message).setPositiveButton(android.R.string.yes, new RetryDiscoveryListener(this))
					.setNegativeButton(android.R.string.no, new AuthenticatorNoopClickListener(this));
				return builder.create();

		}
		// Any other id returns null.
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(ResourceIds.resourceId, menu);
		return true;
	}


	/**
	 * This is called when the user clicks "ok". It starts the client initialization thread. And shows a progress dialog.
	 * 
	 * @param view
	 *            the "ok"-button
	 */
	public void onOkClick(View view)
	{
		if (this.addingNewAccount)
		{
			// wipe out old account name
			this.accountName = null;

			// check the URL for validity. If it is invalid show an error dialog.
			String newServerUrl = getServerUrl();
			if (newServerUrl == null)
			{
				Logger.verbose("org.dmfs.caldav.autheticator.AuthenticatorActivity", "invalid url: " + newServerUrl);
				showDialog(6);
				return;
			}
			this.serverUrl = newServerUrl;

			// assume the original user name has been overwritten
			this.username = usernameField.getText().toString().trim();
		}

		// password may start with white space so don't trim it
		this.password = passwordField.getText().toString();

		// start the login only if user name and URL are given
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(serverUrl))
		{
			// show progress dialog and start thread
			showDialog(1);
			startLogin(serverUrl, username, password);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == ViewIds.menu_setup_options)
		{
			// show setup options activity
			Intent intent3 = new Intent(this, SetupOptionsActivity.class);
			intent3.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent3, 3);
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// restore options
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			// no defaults set, initialize bundle
			options = new Bundle();
		}

		// restore calendar data
		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarSummaries = savedInstanceState.getStringArrayList("_descriptions");
		calendarKeys = savedInstanceState.getIntegerArrayList("_selected");

		// restore login data
		username = savedInstanceState.getString("_user");
		password = savedInstanceState.getString("_pass");

		// restore URL
		serverUrl = savedInstanceState.getString("murl");

		// restore (optional) calendar data
		calendarData = savedInstanceState.getBundle("_caldata");

		// restore other precious data
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);

		// restore certificate
		serverCertificate = CodecUtils.decodeCertificate(savedInstanceState.getString("_cert"));
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// store options
		outState.putBundle("_options", options);

		// store calendar data
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColors);
		outState.putStringArrayList("_descriptions", calendarSummaries);
		outState.putIntegerArrayList("_selected", calendarKeys);

		// store URL
		outState.putString("murl", serverUrl);

		// store login data
		outState.putString("_user", username);
		outState.putString("_pass", password);

		// store (optional) calendar data
		outState.putBundle("_caldata", calendarData);

		// store other precious data
		outState.putBoolean("_update_color_or_names", updateColorOrName);

		// store certificate
		if (serverCertificate != null)
		{
			// The certificate is saved only when present. onRestoreInstanceState then passes a
			// null string to decodeCertificate.
			outState.putString("_cert", CodecUtils.encodeCertificate(serverCertificate));
		}
	}
}
