/*
 * Runs the shared part of a DAV sync pass for one account. It first checks the device signature, a
 * trial end date and the network types the account allows, then picks an authentication scheme and
 * hands the transfer to the subclass's performSync. An incomplete pass or an OutOfMemoryError
 * reschedules the sync with a changed REDUCESYNCSET extra, and network, server, certificate and
 * authentication failures become log entries or user notifications. Per-account AccountManager
 * user data carries state between runs, such as failure counters, the last successful sync time
 * and the token type. The resyncRequested flag links requestResync, called during performSync,
 * with onPerformSync, which resets it before the pass and reads it afterwards.
 */
package org.dmfs.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthHandlerException;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.carddav.lib.DeviceInfoKeys;
import org.dmfs.carddav.lib.DrawableIds;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.sync.DataException;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.HttpStatusException;
import org.dmfs.util.DecodeException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.notification.NotificationBuilder;
import org.dmfs.xml.ResourceException;
import org.dmfs.calsync.SyncDataException;

/**
 * Base class for CardDAV and CalDAV sync adapters. It can be used to implement a sync adapter which is dependent on a specific account.
 *
 */
public abstract class DavSyncAdapter extends AbstractThreadedSyncAdapter
{
	/**
	 * Maps a mobile network subtype to the bit it must share with the account's DATASERVICES mask;
	 * isNetworkAllowed reads it only for TYPE_MOBILE, and several subtypes share the same bit.
	 */
	public final static Map<Integer, Integer> networkTypeFlags = new HashMap<Integer, Integer>();
	/**
	 * Parses the trial end date resource in onPerformSync; a fixed US locale keeps the
	 * "yyyy-MM-dd" pattern from depending on the device language.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	static
	{
		// DATASERVICES flags per mobile network subtype
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
		networkTypeFlags.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
	}

	/**
	 * Kept so later calls can reach preferences, system services, string resources and
	 * notifications outside the constructor.
	 */
	protected final Context context;
	protected final AccountManager accountManager;
	/**
	 * Reset to false right before the first performSync call, so only a requestResync made during
	 * the current pass triggers the immediate second pass.
	 */
	private boolean resyncRequested = false;


	public DavSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		this.context = context;
		this.accountManager = AccountManager.get(context);
	}


	/**
	 * Reads the counter stored under key, adds one, writes it back and returns the new value. A
	 * missing or non-numeric entry counts as 0, so the first failure returns 1. Callers compare
	 * the result with 3, and a successful sync writes "0" back.
	 */
	private int incrementFailureCount(Account account, String key)
	{
		String failCount = accountManager.getUserData(account, key);
		int failures = 0;
		if (failCount != null)
		{
			try
			{
				failures = Integer.parseInt(failCount);
			}
			catch (NumberFormatException e)
			{
			}
		}
		failures++;
		accountManager.setUserData(account, key, Integer.toString(failures));
		Logger.error("org.dmfs.syncadapter.SyncAdapter", "sync failed " + failures + " time(s) in series. Failing counter: " + key);
		return failures;
	}


	/**
	 * Reports a connection failure. Every call logs it, but a notification with a send button
	 * appears only when the last successful sync is more than 72 hours old (259,200,000 ms) or the
	 * "report_connection_timeouts" preference is on. The exception message serves as the
	 * notification signature.
	 */
	private void logConnectionError(Throwable e, Account account)
	{
		Logger.error("org.dmfs.syncadapter.SyncAdapter", "connection error: " + e.getMessage(), e);

		SharedPreferences prefs = context
			.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

		/**
		 * If the device wasn't able to sync for more than 72 hours or the user wants to see all connection errors, inform the user.
		 */
		if (getTimeSinceSync(account, "last_successfull_sync") > 1000l * 3600l * 72l || prefs.getBoolean("report_connection_timeouts", false)) // 72h
		{
			new org.dmfs.bugNotifications.NotificationBuilder(context) //
				.setTitleResource(StringIds.connectionError) // title
				.setContentTextResource(StringIds.connectionError) // text
				.setTickerResource(StringIds.connectionError) // ticker
				.setShowSendButton(true) //
				.setMessage(context.getString(StringIds.connectionErrorMessage, e.getClass().getName() + ": " + e.getMessage())) // extended
				.setContentTitleResource(StringIds.appName) //
				.setSignature(e.getMessage()) // tag
				.show(); // show notification
		}
	}


	/**
	 * Decides from the active network and the account's bit mask whether syncing may start. No
	 * active network always gives false. The base result is connectivity: isAvailable on Ice Cream
	 * Sandwich and later, isConnected before. A non-empty honorBackgroundData also requires
	 * isConnected on newer releases, or the system background-data setting on older ones. The
	 * per-type branches below then narrow or widen that result.
	 */
	private boolean isNetworkAllowed(int allowedServices, String honorBackgroundData)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		boolean result = true;
		if (info == null)
		{
			return false;
		}

		int type = info.getType();
		int subType = info.getSubtype();

		Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "background data setting: " + honorBackgroundData + "  background data value:" + connectivityManager.getBackgroundDataSetting());
		Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "network type: " + type + "   newtork subtype: " + subType + "   is connected: " + info.isConnected() + "   is available: "
			+ info.isAvailable());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// use isAvailable on Ice Cream or higher
			result = info.isAvailable();
			if (!TextUtils.isEmpty(honorBackgroundData) && !info.isConnected())
			{
				result = false;
			}
		}
		else
		{
			// use isConnected on previous versions
			result = info.isConnected();
			if (!TextUtils.isEmpty(honorBackgroundData) && !connectivityManager.getBackgroundDataSetting())
			{
				result = false;
			}
		}

		// WiFi needs bit 0x08, Bluetooth 0x40, Ethernet 0x80 and WiMAX 0x100. When a type's bit is
		// clear, the chain falls through to the final else, where only bit 0x80000000 decides,
		// whatever the connectivity result.
		if (type == ConnectivityManager.TYPE_WIFI && (allowedServices & 0x08) != 0)
		{
			// For WiFi the result can also become true when the network is up and
			// honorBackgroundData is exactly "exceptwifi". This lets a WiFi sync go ahead when the
			// background-data check above has set result to false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// use isAvailable on Ice Cream or higher
				result = result || info.isAvailable() && "exceptwifi".equals(honorBackgroundData);
			}
			else
			{
				// use isConnected on previous versions
				result = result || info.isConnected() && "exceptwifi".equals(honorBackgroundData);
			}
		}
		else if (type == ConnectivityManager.TYPE_BLUETOOTH && (allowedServices & 0x40) != 0)
		{
			// bluetooth is allowed, keep the connectivity result
		}
		else if (type == ConnectivityManager.TYPE_ETHERNET && (allowedServices & 0x80) != 0)
		{
			// Ethernet uses the same "exceptwifi" rule as WiFi.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// use isAvailable on Ice Cream or higher
				result = result || info.isAvailable() && "exceptwifi".equals(honorBackgroundData);
			}
			else
			{
				// use isConnected on previous versions
				result = result || info.isConnected() && "exceptwifi".equals(honorBackgroundData);
			}
		}
		else if (type == ConnectivityManager.TYPE_WIMAX && (allowedServices & 0x100) != 0)
		{
			// WiMAX is allowed, keep the connectivity result
		}
		else if (type == ConnectivityManager.TYPE_MOBILE)
		{
			Integer subNetworkFlag = networkTypeFlags.get(subType);
			// Because && binds tighter than ||, this reads (connected and known subtype and shared
			// bit) or (unknown subtype and bit 0x80000000). For example, LTE maps to 32, so a mask
			// of 33 allows a connected LTE link. A subtype missing from the map is allowed
			// whenever bit 0x80000000 is set, and the mask -1 used for an empty DATASERVICES sets
			// every bit.
			result = result && subNetworkFlag != null && (subNetworkFlag & allowedServices) != 0 || subNetworkFlag == null
				&& (allowedServices & 0x80000000) != 0;
		}
		else
		{
			// any other network is allowed only if unknown networks are allowed
			result = (allowedServices & 0x80000000) != 0;
		}

		return result;
	}


	/**
	 * Get the time since the last successful sync.
	 *
	 * @param account
	 *            The {@link Account}.
	 * @param userDataKey
	 *            The key of the user data that contains the time stamp in milliseconds.
	 * @return The time since the last sync in milliseconds.
	 */
	private long getTimeSinceSync(Account account, String userDataKey)
	{
		// A missing time stamp gives about 0, because the current time is subtracted from itself.
		// A non-numeric stamp leaves sinceLastSync at the full current time, which is always past
		// the 72-hour limit in logConnectionError.
		String syncTime = accountManager.getUserData(account, userDataKey);
		long sinceLastSync = System.currentTimeMillis();
		try
		{
			sinceLastSync = System.currentTimeMillis() - (syncTime == null ? System.currentTimeMillis() : Long.parseLong(syncTime));
		}
		catch (NumberFormatException e)
		{
		}
		Logger.info("org.dmfs.syncadapter.SyncAdapter", "last successfull sync was " + sinceLastSync / 3600l / 1000l + " hours ago");
		return sinceLastSync;
	}


	/**
	 * Request that the sync adapter should perform another sync after finishing this one.
	 */
	protected final void requestResync()
	{
		// Takes effect only when the current performSync call returns true; onPerformSync then
		// clears REDUCESYNCSET and "upload" and runs performSync once more.
		resyncRequested = true;
	}


	protected final boolean accountExists(Account account)
	{
		boolean accountExists = false;
		// Scans only the accounts of the same type and matches on both name and type; returns
		// false when none match.
		for (Account a : accountManager.getAccountsByType(account.type))
		{
			if (a.name.equals(account.name) && a.type.equals(account.type))
			{
				accountExists = true;
				break;
			}
		}
		return accountExists;
	}


	/**
	 * Does the actual transfer using the handler chosen by onPerformSync. A false return means the
	 * pass is incomplete, and onPerformSync reschedules it with a smaller REDUCESYNCSET. Thrown
	 * exceptions are turned into log entries or notifications by the catch blocks in
	 * onPerformSync.
	 */
	protected abstract boolean performSync(Account account, Bundle extras, String authority, AuthSchemeHandler authState) throws AuthenticatorException,
		OperationCanceledException, IOException, InstantiationException, SyncDataException, DavException, DataException, DecodeException, ResourceException, ComponentException, PropertyException,
		ValueException, MissingValueException, DavSyntaxException;


	/**
	 * The steps run in a fixed order: device check, log setup, workaround app, trial end, network
	 * gate, token type, performSync, error handling. Each gate returns early without syncing.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, final SyncResult syncResult)
	{
		AppOnSdWarning.showWarningIfNeeded(context);

		{
			Context context = this.context;

			// Each property is checked only if the previous one passed, so the first mismatch
			// stops the chain and produces the "invalid device" notification and return. This
			// return comes before the log file is opened.
			boolean isValidDevice = org.dmfs.android.signature.SignatureVerifier.verifySignature(context, DeviceInfoKeys.brand, Build.BRAND);
			//noinspection ConstantConditions
			if (isValidDevice)
			{
				isValidDevice = isValidDevice && org.dmfs.android.signature.SignatureVerifier.verifySignature(context, DeviceInfoKeys.manufacturer, Build.MANUFACTURER);
			}
			//noinspection ConstantConditions
			if (isValidDevice)
			{
				isValidDevice = isValidDevice && org.dmfs.android.signature.SignatureVerifier.verifySignature(context, DeviceInfoKeys.model, Build.MODEL);
			}
			//noinspection ConstantConditions
			if (isValidDevice)
			{
				isValidDevice = isValidDevice && org.dmfs.android.signature.SignatureVerifier.verifySignature(context, DeviceInfoKeys.product, Build.PRODUCT);
			}

			if (!isValidDevice)
			{
				Logger.error("org.dmfs.syncadapter.SyncAdapter", "invalid device");
				new org.dmfs.bugNotifications.NotificationBuilder(this.context).setMessage("not syncing - invalid device").show();
				return; // ABORT NOW
			}
		}

		SharedPreferences prefs = context
			.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// Keeps at most file_log_count minus one old log files (default 6, so 5), and never a
		// negative number.
		Logger.deleteOldLogs(context, Math.max(prefs.getInt("file_log_count", 6) - 1, 0)); // minimum 0;

		int logLevel = 0;
		try
			{
				// Level 8, the default, means no file logging: every old log is deleted. Any other
				// level opens a log named after the authority and flushes each message. The
				// finally block below closes it.
				logLevel = Integer.parseInt(prefs.getString("file_log_level", String.valueOf(8)));
				if (logLevel != 8)
				{
					Logger.openNamedLog(context, authority);
					Logger.flushEveryMessage();
				}
				else
				{
					Logger.deleteOldLogs(context, 0);
				}
				Logger.setLogLevel(logLevel);

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

		try
		{
			// Jelly Bean devices (and Samsung devices up to 4.3) need the workaround app
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)
					&& "samsung".equalsIgnoreCase(Build.MANUFACTURER)) && !TextUtils.isEmpty(context.getString(StringIds.jbWorkaroundPackage)))
			{
				Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "Jelly Bean detected and workaround necessary");

				try
				{
					// Looks up the workaround package only to see whether it is installed;
					// NameNotFoundException leads to a persistent notification that alerts once.
					context.getPackageManager().getApplicationInfo(context.getString(StringIds.jbWorkaroundPackage), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// app not found, show notification
					Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "Workaround app not found");
					new org.dmfs.bugNotifications.NotificationBuilder(context) //
						.setTickerResource(StringIds.jbWorkaroundTicker) //
						.setContentTextResource(StringIds.jbWorkaroundTitle) //
						.setTitleResource(StringIds.jbWorkaroundTitle) //
						.setContentTitleResource(StringIds.appName) //
						.setMessage(context.getString(StringIds.jbWorkaroundMessage, context.getString(StringIds.appLabel), context.getString(StringIds.jbWorkaroundPackage), context.getString(StringIds.jbWorkaroundHint)))
						.setShowSendButton(true) //
						.setOngoing() //
						.setSignature("JB_BUG") //
						.setNotificationId(92732332) //
						.setOnlyAlertOnce() //
						.setAutoCancel(false) //
						.show();
				}

				// init the app anyways
				try
				{
					// Sends the INIT action straight to the workaround package even when the
					// lookup failed; any failure to start it is only logged.
					Intent initIntent = new Intent("org.dmfs.jb_workaround.INIT");
					initIntent.setPackage(context.getString(StringIds.jbWorkaroundPackage));
					context.startService(initIntent);
				}
				catch (Exception e)
				{
					Logger.warn("org.dmfs.syncadapter.SyncAdapter", "could not init workaround app", e);
				}

			}

			/**
			 * Handle trials
			 */
			try
			{
				// An empty trialEndDate resource means no trial limit. Once the date is past, this
				// returns without syncing. Any parse or other error is swallowed, so the sync goes
				// on.
				String stopAfter = context.getString(StringIds.trialEndDate);
				if (!TextUtils.isEmpty(stopAfter))
				{
					Date stopDate = dateFormat.parse(stopAfter);
					if (stopDate.before(new Date()))
					{
						Logger.info("org.dmfs.syncadapter.SyncAdapter", "trial period is over, not syncing ...");
						return;
					}
					else
					{
						// Integer division truncates, so 36 hours left is logged as 1 day.
						Logger.info("org.dmfs.syncadapter.SyncAdapter", "your trial will expire in " + (stopDate.getTime() - (new Date()).getTime()) / 1000 / 3600 / 24 + " days");
					}
				}
			}
			catch (Exception ex)
			{
				// ignore any exceptions, we don't want to crash because our trial days check failed
			}

			String allowedServicesStr = accountManager.getUserData(account, "DATASERVICES");
			// An empty DATASERVICES entry becomes -1, which has every bit set, so isNetworkAllowed
			// then permits every network type it knows about.
			int allowedServicesFlags = TextUtils.isEmpty(allowedServicesStr) ? -1 : Integer.parseInt(allowedServicesStr);
			String background_data = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

			// These same two values are passed to isNetworkAllowed again in the catch blocks, to
			// tell whether a connection error happened on a network that is still allowed.
			if (!isNetworkAllowed(allowedServicesFlags, background_data))
			{
				Logger.info("org.dmfs.syncadapter.SyncAdapter", "insufficient connectivity: not syncing " + account.name);
				return;
			}

			Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "starting sync ...");

			// A missing token type falls back to "password:"; the password query below uses the
			// same default for its data URI.
			String authTokenType = accountManager.getUserData(account, "authtoken_type");
			if (authTokenType == null)
			{
				authTokenType = "password:";
			}

			String remote = accountManager.getUserData(account, "URL");
			// A URL on caldav.icloud.com switches the account to "mmeauthtoken:" once and saves
			// that choice, so later runs skip this branch. Failures while setting up the new
			// handler are only printed, and the sync still goes ahead.
			if (remote != null && remote.contains("caldav.icloud.com") && !"mmeauthtoken:".equals(authTokenType))
			{
				authTokenType = "mmeauthtoken:";
				accountManager.setUserData(account, "authtoken_type", authTokenType);
				// get an MME authentication token
				AuthSchemeHandler mmeAuth = AuthSchemeHandler.create(context, authTokenType);
				try
				{
					mmeAuth.setup(context, account);
				}
				catch (OperationCanceledException e)
				{
					e.printStackTrace();
				}
				catch (AuthenticatorException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// Built after the iCloud check, so it uses the token type that may have just been
			// switched.
			final AuthSchemeHandler authState = AuthSchemeHandler.create(context, authTokenType);

			// we can perform this sync
			try
			{
				resyncRequested = false;

				// The extras Bundle is changed in place and passed to requestSync, so the next run
				// gets the changed REDUCESYNCSET.
				if (!performSync(account, extras, authority, authState))
				{
					Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "sync incomplete - triggering another sync");
					// sync not complete
					// we will sync later but first let's try a smaller sync set.
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
					{
						// An absent key reads as 0. The value is halved while it is above 2, and
						// removed otherwise. For example 8 becomes 4, 4 becomes 2, and 2 removes
						// the key, giving a full-size set on a later run.
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
					}
					else
					{
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
					}

					syncResult.moreRecordsToGet = true;
					ContentResolver.requestSync(account, authority, extras);
				}
				else
				{
					if (resyncRequested)
					{
						Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "immediate resync necessary");
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
						extras.remove("upload");
						// The second pass runs without REDUCESYNCSET or "upload"; if it comes back
						// incomplete, it is rescheduled like the first.
						if (!performSync(account, extras, authority, authState))
						{
							syncResult.moreRecordsToGet = true;
							ContentResolver.requestSync(account, authority, extras);
						}
					}

					// Runs after the first complete pass, whether or not the extra resync
					// finished. It zeroes both failure counters and stamps the success time that
					// getTimeSinceSync reads.
					accountManager.setUserData(account, "sync_fail_count", "0");

					// sync successful
					accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
					accountManager.setUserData(account, "sync_bind_fail_count", "0");
					Logger.info("org.dmfs.syncadapter.SyncAdapter", "sync complete");
				}
			}
			catch (OutOfMemoryError e)
			{
				// Each OutOfMemoryError starts the value at 2 or doubles it and reschedules: 0
				// becomes 2, then 4 and so on up to 128. An error while the value is already 128,
				// which is above 64, shows a notification instead of retrying.
				if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
				{
					// sync size reached minimum, nothing we can do about it
					new org.dmfs.bugNotifications.NotificationBuilder(context, e) //
						.show();
					Logger.verbose("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
				}
				else
				{
					Logger.error("org.dmfs.syncadapter.SyncAdapter", "out of memory! Triggering another sync with smaller sync set");
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
					}
					else
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
					}
					ContentResolver.requestSync(account, authority, extras);
				}
			}
			catch (SSLHandshakeException e)
			{
				/*
				 * special treatment for CertificateException
				 */
				Throwable cause = e.getCause();
				if (cause instanceof CertificateException)
				{
					Throwable cause2 = cause.getCause();
					// Only a certificate-path validation failure, and only when the
					// allowCertificateAcceptance resource parses as true, leads to the
					// accept-certificate notification and an early return. Any other handshake
					// failure is treated as a connection error below.
					if (cause2 instanceof CertPathValidatorException && Boolean.parseBoolean(context.getString(StringIds.allowCertificateAcceptance)))
					{
						// ask the user to accept the certificate
						Intent action = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
						action.setPackage(context.getPackageName());
						action.putExtra("org.dmfs.ACCOUNT", account);
						action.setData(Uri.parse(accountManager.getUserData(account, "URL")));
						CertPath cp = ((CertPathValidatorException) cause2).getCertPath();
						if (cp != null)
						{
							// The first certificate in the path travels with the intent as a
							// Serializable extra, along with the account and the server URL.
							action.putExtra("org.dmfs.CERT", (Serializable) cp.getCertificates().get(0));
						}

						NotificationBuilder notificationBuilder = new NotificationBuilder(context, StringIds.untrustedCertificate, (byte) 0);

						notificationBuilder
							.setAutoCancel(true)//
							.setTitle(StringIds.untrustedCertificate)//
							.setTitle(StringIds.appName)//
							.setContentIntent(action) //
							.setIcon(android.R.drawable.stat_notify_error);
						notificationBuilder.show();

						return;
					}
				}

				// Errors are reported only if the network is still allowed, so failures from a
				// network that dropped or changed during the sync are left out.
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}

			}
			catch (ConnectTimeoutException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}
			}
			catch (UnknownHostException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}
			}
			catch (SocketTimeoutException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}
			}
			catch (SocketException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}
			}
			catch (SSLProtocolException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}
			}
			catch (SSLException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}
			}
			catch (HttpStatusException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					Logger.error("org.dmfs.syncadapter.SyncAdapter", "server error: " + e.getMessage(), e);
					// HTTP status failures count under "sync_fail_count". From the third one in a
					// row, each further failure notifies again, with the status code as signature,
					// until a successful sync resets the count.
					if (incrementFailureCount(account, "sync_fail_count") >= 3)
					{
						/*
						 * If sync fails more then 3 times in a row _and_ the last error is no connection error, show a notification.
						 */

						context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

						new org.dmfs.bugNotifications.NotificationBuilder(context) //
							.setTitleResource(StringIds.serverError) //
							.setContentTextResource(StringIds.serverError) //
							.setTickerResource(StringIds.serverError) //
							.setShowSendButton(true) //
							.setMessage(context.getString(StringIds.serverErrorMessage, e.statusCode, e.reason, e.getMessage())) //
							.setContentTitleResource(StringIds.appName) //
							.setSignature(Integer.toString(e.statusCode)) //
							.show();
					}
				}
			}
			catch (IOException e)
			{
				if (isNetworkAllowed(allowedServicesFlags, background_data))
				{
					logConnectionError(e, account);
				}

			}
			catch (DavException e)
			{
				// When the handler needs authentication, it first tries to set up again and fetch
				// a token. A non-null token ends the method quietly. A null token throws
				// AuthHandlerException, which is caught and logged below, so the code falls
				// through to the password query.
				if (authState.requiresAuth())
				{
					try
					{
						authState.setup(context, account);
						// notifyAuthFailure is true, so AccountManager may raise its own
						// notification when the authenticator needs user input.
						String token = accountManager.blockingGetAuthToken(account, authTokenType, true);
						if (token == null)
						{
							throw new AuthHandlerException("coulnd't get auth token");
						}

						// we got the token, nothing else to do
						return;

					}
					catch (OperationCanceledException e1)
					{
						// not good, we couldn't authenticate
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
					catch (AuthenticatorException e1)
					{
						// not good, we couldn't authenticate
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
					catch (IOException e1)
					{
						// not good, we couldn't authenticate
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
					catch (AuthHandlerException e1)
					{
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
				}

				// ask the user for the password
				Intent action = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD");
				// Reached when no usable token was found, and also when the handler needs no
				// authentication. The intent opens the password query for this account, with the
				// current token type, or "password:", as its data URI.
				action.setPackage(context.getPackageName());
				action.putExtra("account", account);
				action.putExtra("icon", DrawableIds.iconResId);
				action.putExtra("label", StringIds.accountLabel);

				String authToken = accountManager.getUserData(account, "authtoken_type");

				action.setData(Uri.parse(authToken == null ? "password:" : authToken));

				NotificationBuilder notificationBuilder = new NotificationBuilder(context, StringIds.authenticationFailed, (byte) 0);
				// Puts the notification's id into the intent so the password query screen can
				// refer to the notification that opened it.
				action.putExtra("org.dmfs.PasswordQuery.notificationId", notificationBuilder.getId());
				notificationBuilder.setAutoCancel(false)//
					.setTitle(StringIds.authenticationFailed)//
					.setContentIntent(action) //
					.setIcon(android.R.drawable.stat_notify_error)//
					.setTitle(StringIds.appName);//
				notificationBuilder.show();

				Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
			}
			catch (AuthenticatorException e)
			{
				// Authenticator failures count under "sync_bind_fail_count" and are logged and
				// notified only from the third in a row. Earlier ones pass silently, and a
				// successful sync resets the count.
				if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
				{
					Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e); // always log this

					new org.dmfs.bugNotifications.NotificationBuilder(context, e) //
						.setShowSendButton(e.getMessage() != null && e.getMessage().contains("</")) //
						.setContentTitleResource(StringIds.appName) //
						.show();
				}
			}
			catch (Exception e)
			{
				// Every other exception is always logged and notified. The send button appears
				// only when the message contains "</", as in the branch above.
				Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e); // always log this
				new org.dmfs.bugNotifications.NotificationBuilder(context, e) //
					.setShowSendButton(e.getMessage() != null && e.getMessage().contains("</")) //
					.setContentTitleResource(StringIds.appName) //
					.show();
			}

		}
		finally
		{
			// Runs on every exit from the try block, early returns included, so a file log opened
			// above is always closed.
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

}
