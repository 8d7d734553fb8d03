/*
 * Runs one CardDAV sync pass for an account. It reads the account's settings from its user data
 * and sets up a CardDavClient. It then fetches remote changes since the stored sync token and lets
 * a SyncProcessor match local contacts against the client-backed vCard source. Changes are
 * committed only while the account still exists. The new sync token is stored after the commit,
 * and FULLSYNC is cleared. The public static flags hold state for the whole process, and each run
 * overwrites several of them.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.SyncAppState;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.contacts.ContactsSource;
import org.dmfs.contacts.GroupManager;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncMode;
import org.dmfs.sync.SyncProcessor;
import org.dmfs.sync.DavSyncAdapter;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.vcardadapter.VCardSource;

public final class SyncAdapter extends DavSyncAdapter
{
	/**
	 * The set size is 80 on Ice Cream Sandwich and later, and 40 before that. It caps the client's
	 * sync limit, and it is the basis of the processor's batch size and limit.
	 */
	private final static int syncSetSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 80 : 40;

	/**
	 * These flags are static, so every instance shares them. performSync reassigns syncIm,
	 * syncPhoneticNames, syncRelations and groupType from the account being synced.
	 */
	public static boolean syncPhoneticNames = false;
	public static boolean syncIm = false;
	public static boolean syncEnabled = true;
	public static boolean syncPhotos = true;
	public static boolean syncRelations = false;
	public static boolean syncFlag = false;
	public static boolean syncOther = false;
	public static String groupType = null;


	public SyncAdapter(Context context)
	{
		super(context, true);
		SyncAppState.initialize(this.context);
	}


	@Override
	public final boolean performSync(Account account, Bundle extras, String authority, AuthSchemeHandler authSchemeHandler) throws AuthenticatorException, OperationCanceledException, IOException, InstantiationException, SyncDataException, DavException, DataException, DecodeException, ComponentException, PropertyException, ValueException, MissingValueException, DavSyntaxException
	{
		DisplayPhotoLoader.initialize(context.getApplicationContext());
		boolean fullSync;
		extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		// An empty address_book_url falls back to URL, and that value is stored so later runs can
		// read it directly.
		String collectionURLstring = accountManager.getUserData(account, "address_book_url");
		if (TextUtils.isEmpty(collectionURLstring))
		{
			collectionURLstring = accountManager.getUserData(account, "URL");
			accountManager.setUserData(account, "address_book_url", collectionURLstring);
		}
		final String username = accountManager.getUserData(account, "USER");
		// When FULLSYNC is "true", the token stays empty and the sync starts from scratch. A
		// missing FULLSYNC parses as false, so the stored token is used.
		String syncToken = "";
		fullSync = Boolean.parseBoolean(accountManager.getUserData(account, "FULLSYNC"));
		if (!fullSync)
		{
			syncToken = accountManager.getUserData(account, "SYNCTOKEN");
			Logger.info("org.dmfs.carddav.syncadapter.SyncAdapter", "using synctoken: " + syncToken);
		}
		boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
		boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
		final boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		syncIm = Boolean.parseBoolean(accountManager.getUserData(account, "sync_im"));
		syncPhoneticNames = Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names"));
		syncRelations = Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations"));
		groupType = accountManager.getUserData(account, "group_type");
		// Groups are set up only when the account can write to the local contacts.
		if (groupType != null && !readOnly)
		{
			GroupManager.initGroups(context.getContentResolver(), groupType, account.type, account.name);
		}
		String conflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");
		String base64Cert = accountManager.getUserData(account, "CERT");
		X509Certificate certificate = null;
		if (base64Cert != null)
		{
			certificate = CodecUtils.decodeCertificate(base64Cert);
		}
		// Worked example with a set size of 80: a missing or zero extra gives 1. An extra of 10 is
		// kept, which gives a batch of 80/10/2 = 4 and a limit of 8. An extra of 50 fails 100 > 80
		// and is clamped to 40, so the batch is 80/40/2 = 1 and never reaches 0.
		int reduceFactor = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		if (reduceFactor == 0)
			reduceFactor = 1;
		else if (reduceFactor * 2 > syncSetSize)
			reduceFactor = syncSetSize / 2;
		if (reduceFactor > 1)
		{
			Logger.verbose("org.dmfs.carddav.syncadapter.SyncAdapter", "reducing sync set by factor " + reduceFactor);
		}

		GroupManager.initialize(context, account.name, account.type);

		Logger.verbose("org.dmfs.carddav.syncadapter.SyncAdapter", "Syncing " + collectionURLstring + " " + username);
		CardDavClient client = new CardDavClient(collectionURLstring);
		client.setProxy(ProxySettings.getProxy(context, account));
		client.setSyncLimit(syncSetSize);
		authSchemeHandler.authorize(context, account, client, username, preemptiveAuth);
		try
		{
			// A missing or non-numeric socket_timeout throws. The error is only logged, and the
			// client keeps its own timeout.
			client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
		}
		catch (Exception e)
		{
			Logger.verbose("org.dmfs.carddav.syncadapter.SyncAdapter", "could not set socket timeout: " + e.getMessage());
		}
		String userAgent = context.getString(StringIds.user_agent);
		if (!TextUtils.isEmpty(userAgent))
			client.setUserAgent(userAgent);
		if (readOnly)
		{
			Logger.verbose("org.dmfs.carddav.syncadapter.SyncAdapter", "one-way-sync enabled - syncing read only");
			client.setReadOnly();
		}
		if (certificate != null)
		{
			client.addCertificate(certificate);
		}
		boolean result = true;
		// If DAV detection fails, nothing is synced and the method still returns true.
		if (client.detectDav())
		{
			// Once the server has answered with Basic auth, credentials are sent up front on later
			// requests.
			if ("BASIC".equalsIgnoreCase(client.getAuthScheme()))
			{
				client.enablePreemptiveAuth();
			}
			client.queryAddressbookInfo();
			// A server that supports the sync-collection report gets the stored token. Otherwise
			// the collection's current token is compared with the stored one. A match longer than
			// one character means nothing changed, so the client is reset instead of synced.
			if (client.hasReport("sync-collection"))
			{
				client.sync(syncToken);
			}
			else
			{
				String currentSyncToken = client.getSyncToken();
				if (!TextUtils.isEmpty(currentSyncToken) && currentSyncToken.length() > 1 && currentSyncToken.equals(syncToken))
				{
					Logger.info("org.dmfs.carddav.syncadapter.SyncAdapter", "no changes on remote address book, faking sync-collection");
					// there are no changes at all
					client.reset();
				}
				else
				{
					client.sync(syncToken);
				}
			}
			ContactsManager contactsManager = new ContactsManager(context, account.name, account.type);
			GroupManager groupManager = new GroupManager(context, account.name, account.type);
			// Local UIDs are updated only when changes may be uploaded.
			if (!readOnly)
			{
				contactsManager.updateUids();
			}
			ContactsSource source = new ContactsSource(contactsManager, groupManager);
			VCardSource destination = new VCardSource(client);
			boolean backupOnly;
			// Backup-only mode applies only when both the local side and the server are read-only.
			if (readOnly && serverReadOnly)
			{
				backupOnly = true;
			}
			else
			{
				backupOnly = false;
			}
			SyncProcessor vs = new SyncProcessor(destination, source, readOnly, backupOnly);
			vs.setBatchSize(syncSetSize / reduceFactor / 2);
			boolean chunked;

			// Mode 1 is used when the conflict policy is "server" or the account is read-only.
			// Every other case uses mode 2.
			if (TextUtils.equals(conflictPolicy, "server") || readOnly)
			{
				chunked = vs.sync(new SyncMode(1), syncSetSize / reduceFactor);
			}
			else
			{
				chunked = vs.sync(new SyncMode(2), syncSetSize / reduceFactor);
			}
			// If the account was removed while syncing, the processed changes are dropped and the
			// result stays true.
			if (!accountExists(account))
				Logger.warn("org.dmfs.carddav.syncadapter.SyncAdapter", "account has been removed during sync, not committing changes");
			else
			{
				// Contacts are committed first, then groups, and only then is the client shut
				// down.
				vs.commit();
				groupManager.commit();
				client.shutdown();
				if (!accountExists(account))
					Logger.warn("org.dmfs.carddav.syncadapter.SyncAdapter", "account has been removed during commit, not storing sync token");
				else
				{
					// The token is stored only when the processor returned true. Otherwise the
					// next run starts again from the previous token, even though FULLSYNC is still
					// cleared below.
					if (chunked)
					{
						if (client.hasReport("sync-collection"))
						{
							syncToken = client.getCurrentUser();
						}
						else
						{
							syncToken = client.getSyncToken();
						}
						accountManager.setUserData(account, "SYNCTOKEN", syncToken);
						Logger.info("org.dmfs.carddav.syncadapter.SyncAdapter", "storing synctoken: " + syncToken);
						// Photo sync starts only when the server did not report a reset.
						if (!client.isServerReset())
						{
							PhotoSyncService.startPhotoSyncIfNeeded(context, account);
						}
					}
					accountManager.setUserData(account, "FULLSYNC", "false");
					// The run counts as successful only if the processor returned true and the
					// server was not reset.
					result = chunked && !client.isServerReset();
				}
			}
		}
		return result;
	}
}
