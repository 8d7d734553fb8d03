/*
 * Synchronizes task lists of an Android account with a CalDAV server, and returns whether every
 * list synced without hitting the server's result limit. When the system requests initialization,
 * it instead discovers collections under the account's host URL and adds those that can hold VTODO
 * as new local task lists. Otherwise it walks all local task lists, building one CalDavClient per
 * list. Each client is authorized, checked for write privileges, and used to compare the stored
 * sync token or ctag. Unchanged lists are skipped; the rest are handed to a SyncProcessor, and the
 * new token is saved only when that list synced successfully. The auth scheme found on the first
 * usable list is reused for later lists.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.listeners.IgnoredItemListener;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.calsync.VCalendarSource;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.errors.DavAuthException;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.HttpStatusException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.icalendar.AssetLoader;
import org.dmfs.xml.ResourceException;
import org.dmfs.sync.DavSyncAdapter;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncMode;
import org.dmfs.sync.SyncProcessor;
import org.dmfs.tasks.TaskList;
import org.dmfs.tasks.TaskProvider;
import org.dmfs.tasks.TaskStore;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

public final class TaskSyncAdapter extends DavSyncAdapter
{

	/**
	 * Upper bound on items per sync run; 200 on API level 14 and newer, 120 below. It also caps
	 * the reduce factor so the derived batch size stays at least 1.
	 */
	private static final int resultLimit = Build.VERSION.SDK_INT >= 14 ? 200 : 120;


	public TaskSyncAdapter(Context context)
	{
		super(context, false);
	}

	@Override
	public final boolean performSync(Account account, Bundle extras, String authority, AuthSchemeHandler authHandler) throws AuthenticatorException,
			OperationCanceledException, IOException, InstantiationException, SyncDataException, DavException, DataException, DecodeException,
			ResourceException, ComponentException, PropertyException, ValueException, MissingValueException, DavSyntaxException
	{
		/* debug output */
		for (String key : extras.keySet())
		{
			Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", key + ": " + extras.get(key));
		}

		// A disabled task sync returns true, so the skipped run still counts as successful.
		if (!AuthenticatorActivity.isTaskSyncEnabled(context))
		{
			// not available, skip sync
			return true;
		}

		String cert = accountManager.getUserData(account, "CERT");
		X509Certificate certificate = cert != null ? CodecUtils.decodeCertificate(cert) : null;
		String userAgent = accountManager.getUserData(account, "fake_user_agent");
		boolean preEmptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		boolean success = true;
		String username = accountManager.getUserData(account, "USER");
		if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE))
		{
			Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", CodecUtils.join(", ", extras.keySet()));
			boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
			Logger.debug("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "is Upload: " + upload);
			context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			AssetLoader.init(context);

			Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "syncing tasks");

			boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
			boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
			accountManager.getUserData(account, "CONFLICTPOLICY");

			// An absent extra reads as 0 and becomes 1. Values are capped at resultLimit / 2: with
			// limit 200, a factor of 150 gives 300 > 200 and becomes 100. Batch size is then 200 /
			// 100 / 2 = 1 and the item limit 2.
			int reduceFactor = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
			if (reduceFactor == 0)
			{
				reduceFactor = 1;
			}
			else if (reduceFactor * 2 > resultLimit)
			{
				reduceFactor = resultLimit / 2;
			}
			if (reduceFactor > 1)
			{
				Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "reducing sync set by factor " + reduceFactor);
			}

			TaskStore data = new TaskStore(context, account.name, AuthenticatorHelper.getAccountType(context));
			boolean useCompatSyncCollection = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

			String authScheme = null;
			// One listener is shared by all lists and saved after the loop.
			IgnoredItemListener ignoredListener = new IgnoredItemListener(context, "ignored_", "com.fruux.android", account);
			boolean limitsReached = false;
			// iterate over all task lists and sync them
			for (TaskList taskList : data.getTaskLists())
			{
				CalDavClient davclient = null;
				try
				{
					if (!taskList.enabled)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "skipping " + taskList.url);
						continue;
					}
					// Local changes count only when the account is not RO.
					boolean dirty = !readOnly && taskList.dirty;
					String url = taskList.url;
					Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "Syncing " + url + " " + username);
					// A null token becomes "" so the equality checks below never see null; a
					// freshly added list therefore never matches a non-empty server token.
					String ctag = taskList.syncToken == null ? "" : taskList.syncToken;
					davclient = new CalDavClient(url);

					davclient.setIgnoredItemListener(ignoredListener);

					authHandler.authorize(context, account, davclient, username, preEmptiveAuth);

					if (!TextUtils.isEmpty(userAgent))
					{
						davclient.setUserAgent(userAgent);
					}
					else
					{
						davclient.setUserAgent(context.getString(org.dmfs.caldav.lib.R.string.user_agent));
					}

					if (readOnly)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "one-way-sync enabled - syncing read only");
						davclient.setReadOnly();
					}

					if (certificate != null)
					{
						davclient.addCertificate(certificate);
					}

					// Only the first list that passes the CalDAV check probes the server. If a
					// list fails the check, authScheme stays null and the next list probes again.
					if (authScheme == null)
					{
						if (!davclient.isCalDavServer())
						{
							Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "url check failed");
							continue; /* can't sync from this url anyway */
						}
						authScheme = davclient.getAuthScheme(); /* store auth scheme, so we can re-use it for the other paths */
					}

					if ("BASIC".equalsIgnoreCase(authScheme))
					{
						davclient.enablePreemptiveAuth();
					}

					boolean foundReadOnly = false;
					try
					{
						davclient.refreshCalendarInfo();
						// The list counts as read-only unless the server grants at least one of
						// all, write, write-content or write-acl.
						foundReadOnly = !(davclient.supports("all") || davclient.supports("write") || davclient.supports("write-content")
								|| davclient.supports("write-acl"));
						if (authScheme == null)
						{
							authScheme = davclient.getAuthScheme();
							// Still no scheme and no write privilege suggests the request went
							// unauthenticated, so password accounts retry once with preemptive
							// auth. They then re-read the privileges.
							if (authScheme == null && foundReadOnly && authHandler instanceof Password)
							{
								// still not authenticated, enable premptive auth as fallback
								Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "still not authenticated, enabling preemptive authentication");
								davclient.enablePreemptiveAuth();
								davclient.refreshCalendarInfo();
								if (davclient.supports("all") || davclient.supports("write") || davclient.supports("write-content")
										|| davclient.supports("write-acl"))
								{
									foundReadOnly = false;
								}
							}
							authScheme = davclient.getAuthScheme();
						}
					}
					catch (HttpStatusException e)
					{
						// Failing to read calendar info is logged only; the list is still synced
						// with foundReadOnly false.
						Logger.debug("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "could not get calendar info", e);
					}

					// The list is skipped unless the client reports VTODO as supported or only
					// VTIMEZONE as filtered.
					if (!(davclient.isChangedOrUnfiltered("VTODO") || davclient.isSingleFiltered("VTIMEZONE")))
					{
						Logger.error("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "calendar does not support VTODO component");
						continue;
					}

					TaskProvider store = new TaskProvider(data, taskList.id);

					String newCtag = "";
					boolean useSyncToken = false;
					if (davclient.hasReport("sync-collection"))
					{
						useSyncToken = true;
						davclient.setResultLimit(resultLimit);
						newCtag = davclient.getSyncToken();
						// The sync-collection branch has three outcomes. An unchanged token on a
						// read-only list or a clean list means nothing is synced. An unchanged
						// token on a dirty list resets the sync state, so only local changes are
						// uploaded. A changed token means an incremental sync from the stored
						// token.
						if (!TextUtils.isEmpty(newCtag) && newCtag.equals(ctag) && (readOnly || foundReadOnly))
						{
							Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "nothing to sync, sync-token did not change & task list is read only");
							continue;
						}

						if (!TextUtils.isEmpty(newCtag) && newCtag.equals(ctag) && !dirty)
						{
							Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "nothing to sync, task list not dirty & sync-token did not change");
							continue;
						}

						if (!TextUtils.isEmpty(newCtag) && newCtag.equals(ctag))
						{
							Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "no changes on remote task list, faking sync-collection for upload");
							davclient.resetSyncState();
						}
						else
						{
							Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "synctoken: " + ctag);
							davclient.sync(ctag, true, false);
							newCtag = davclient.getSyncToken();
							// The token is re-read after the sync, because the server may report
							// the same token; a clean list is then skipped.
							if (!TextUtils.isEmpty(newCtag) && newCtag.equals(ctag) && dirty == false)
							{
								Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "nothing to sync, task list not dirty & sync-token did not change");
								continue;
							}

						}
						// Any list that hit the result limit makes the whole run return false.
						limitsReached |= davclient.isLimitReached();
					}
					else
					{
						newCtag = davclient.getCtag();
						// Here the ctag must be longer than 2 characters before it is trusted as
						// unchanged. The server-side sync is skipped only for an upload request;
						// otherwise a full sync runs.
						if (!TextUtils.isEmpty(newCtag) && newCtag.length() > 2 && newCtag.equals(ctag) && (readOnly || foundReadOnly))
						{
							Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "nothing to sync, ctag did not change & task list is read only");
							continue;
						}

						if (!TextUtils.isEmpty(newCtag) && newCtag.length() > 2 && newCtag.equals(ctag) && !dirty)
						{
							Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "nothing to sync, task list not dirty & ctag did not change");
							continue;
						}

						if (!TextUtils.isEmpty(newCtag) && newCtag.length() > 2 && newCtag.equals(ctag) && upload)
						{
							Logger.info("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "no changes on remote task list, faking sync-collection");
							davclient.resetSyncState();
						}
						else
						{
							davclient.sync(null, true, useCompatSyncCollection);
						}
					}

					Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "calendar id " + taskList.id);

					VCalendarSource calendarSource = new VCalendarSource(davclient);
					// localWriteOnly is set by RO or by missing server write privileges;
					// remoteWriteOnly needs both RO and SRO.
					boolean localWriteOnly = readOnly || foundReadOnly;
					boolean remoteWriteOnly = readOnly && serverReadOnly;
					SyncProcessor processor = new SyncProcessor(calendarSource, store, localWriteOnly, remoteWriteOnly);
					processor.setBatchSize(resultLimit / reduceFactor / 2);
					boolean syncSuccess = processor.sync(new SyncMode(1), resultLimit / reduceFactor);
					// Results are committed even if processor.sync reported failure; only the
					// token update below depends on success.
					processor.commit();
					if (davclient.wasDummyEtagUsed())
					{
						// A dummy ETag means some items lack a real ETag, so another sync is
						// requested.
						requestResync();
					}
					success &= syncSuccess;

					// The token is stored only when non-empty, different from the stored one, and
					// the list synced successfully. A failed list therefore keeps its old token
					// and is fully compared again next time.
					String newTag = useSyncToken ? davclient.getSyncToken() : davclient.getCtag();
					if (!TextUtils.isEmpty(newTag))
					{
						if (!newTag.equals(taskList.syncToken) && syncSuccess)
						{
							data.updateSyncToken(taskList.id, newTag);
							data.commit();
						}
					}
				}
				catch (DavAuthException e)
				{
					// Authentication failures skip only this list and do not clear success.
					Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", e.getMessage());
				}
				finally
				{
					if (davclient != null)
					{
						// Runs on every exit from the try block, including each continue, so no
						// client is left open.
						davclient.shutdown();
					}
				}
			}
			data.release();
			ignoredListener.save();
			// After a normal run the FULLSYNC user data is always reset to "false".
			accountManager.setUserData(account, "FULLSYNC", "false");
			return success && !limitsReached;
		}
		else
		{
			String baseURL = accountManager.getUserData(account, "HOST");
			CalDavClient davclient = new CalDavClient(baseURL);
			try
			{
				// A missing or non-numeric socket_timeout throws (Integer.parseInt of null
				// included), and the client keeps its default timeout.
				davclient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
			}
			catch (Exception e)
			{
				// ignore
			}

			if (!TextUtils.isEmpty(userAgent))
			{
				davclient.setUserAgent(userAgent);
			}
			else
			{
				davclient.setUserAgent(context.getString(org.dmfs.caldav.lib.R.string.user_agent));
			}

			if (certificate != null)
			{
				davclient.addCertificate(certificate);
			}

			authHandler.authorize(context, account, davclient, username, preEmptiveAuth);
			TaskStore tasksDatabase = null;
			try
			{
				// only the path of the base URL is passed
				davclient.getCalendars(URI.create(baseURL).getRawPath());

				// The bundle maps each collection URL to a bundle of its properties.
				Bundle cals = davclient.getCalendarInfo();
				tasksDatabase = new TaskStore(context, account.name, account.type);
				TaskList[] existingLists = tasksDatabase.getTaskLists();
				Set<String> urls = new HashSet<String>();
				for (TaskList list : existingLists)
				{
					urls.add(list.url);
				}
				int colorCounter = (int) (Math.random() * AuthenticatorActivity.COLOR_PALETTE.length);
				for (String url : cals.keySet())
				{
					Bundle cal = cals.getBundle(url);
					// URLs already stored as task lists are skipped, so repeated initialization
					// adds no duplicates.
					if (cal == null || urls.contains(url))
					{
						continue;
					}

					ArrayList<String> components = cal.getStringArrayList("components");
					// A collection is skipped only if it reports a non-empty component list that
					// lacks VTODO and is not exactly VTIMEZONE alone. A missing or empty list is
					// accepted.
					if (components != null && components.size() != 0 && !components.contains("VTODO")
							&& (!components.contains("VTIMEZONE") || components.size() != 1))
					{
						continue;
					}

					Logger.verbose("org.dmfs.caldav.syncadapter.TaskSyncAdapter", "adding task list " + url);

					int color;
					if (cal.containsKey("color"))
					{
						color = cal.getInt("color");
					}
					else
					{
						// Palette colors rotate from a random start. With 8 colors and counter 7,
						// index 7 is used, the counter becomes 8, and the modulo wraps it to 0.
						color = AuthenticatorActivity.COLOR_PALETTE[colorCounter++];
						colorCounter %= AuthenticatorActivity.COLOR_PALETTE.length;
					}
					String name = cal.getString("displayname");
					tasksDatabase.addTaskList(name, url, color, true);
				}
				tasksDatabase.commit();
			}
			finally
			{
				if (tasksDatabase != null)
				{
					tasksDatabase.release();
				}
			}
			// After initialization the account becomes syncable for the requested authority and
			// syncs automatically for the authority named here.
			ContentResolver.setIsSyncable(account, authority, 1);
			ContentResolver.setSyncAutomatically(account, "com.fruux.android", true);
		}
		return success;
	}
}
