package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.bugNotifications.NotificationBuilder;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.contacts.entities.PhotoEntity2;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

/**
 * Sync thread class.
 *
 */
@SuppressWarnings("deprecation")
final class PhotoSyncThread extends Thread
{
    private final Context context;
    private final Account account;
    private final int maxDimension;
    final PhotoSyncService service;
    /**
     * Data URI scoped to this account with CALLER_IS_SYNCADAPTER=true, so updates made through it
     * count as sync adapter writes.
     */
    private final Uri dataUri;


    public PhotoSyncThread(PhotoSyncService service, Context context, Account account)
    {
        this.service = service;
        this.context = context;
        this.account = account;

        // Requires DisplayPhotoLoader.initialize to have run (done in onStartCommand). Otherwise
        // the constructor throws IllegalStateException.
        maxDimension = DisplayPhotoLoader.getInstance().getMaxDimension();

        // data uri
        dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();


    }


    /**
     * Build an update of SYNC1 with an MD5 digest of the photo that also clears SYNC3.
     * 
     * @param photoId
     *            The ID of the photos's data row.
     * @param contactId
     *            The id of the display photo to compute the digest of.
     * @param photoData
     *            The photos byte data, used if the display photo can't be loaded.
     * @return The update operation.
     */
    private ContentProviderOperation buildDigestUpdate(long photoId, long contactId, byte[] photoData)
    {
        // Prefers the digest of the full display photo. Before ICS, or if it can't be read, it
        // falls back to the PHOTO blob of the data row.
        String photoDigest = DisplayPhotoLoader.getInstance().getPhotoDigest("MD5", contactId);
        if (photoDigest == null)
        {
            photoDigest = CodecUtils.toHexJoined("", CodecUtils.digest("MD5", photoData));
        }

        ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(dataUri);
        operation.withSelection("_id=" + photoId, null);
        operation.withValue(Data.SYNC1, photoDigest);
        // Clearing SYNC3 drops the row from the "needs sync" selection, which finishes it.
        operation.withValue(Data.SYNC3, 0);
        Logger.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "updating digest for " + photoId + ": " + photoDigest);
        return operation.build();
    }


    @Override
    public final void run()
    {
        // closed in the finally block below
        Cursor c = null;

        // init logger to write to a log file, if enabled
        SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Keeps file_log_count - 1 old logs, never fewer than 0, to leave room for the new one.
        // The default of 6 keeps 5.
        Logger.deleteOldLogs(context, Math.max(prefs.getInt("file_log_count", 6) - 1, 0));
        try
        {
            // The level is stored as a string preference. The value 8 means file logging is off.
            String levelString = prefs.getString("file_log_level", String.valueOf(8));
            int level = Integer.parseInt(levelString);
            if (level != 8)
            {
                // log a new file in case the log level is valid
                Logger.openTimestampedLog(context);
                // flush after each message after setting up the log file
                Logger.flushEveryMessage();
            }
            else
            {
                // delete old logs if file logging is disabled
                Logger.deleteOldLogs(context, 0);
            }
            Logger.setLogLevel(level);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        // find photos requiring an update
        c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, Data.SYNC2, Data.SYNC4, Data.SYNC1, Photo.PHOTO_FILE_ID, Photo.PHOTO },
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
                new String[] { account.name, account.type, Photo.CONTENT_ITEM_TYPE }, null);

        String photoDigest;
        try
        {
            // if there is no point in syncing photos for this account, don't
            if (c == null)
            {
                return;
            }

            final AccountManager accountManager = AccountManager.get(context);
            // If no token type is stored, the code falls back to "password:".
            final String authtokenType = accountManager.getUserData(account, "authtoken_type");
            // fall back to password authentication if no auth token type is stored
            final String authTokenType = authtokenType == null ? "password:" : authtokenType;

            final AuthSchemeHandler authSchemeHandler = AuthSchemeHandler.create(context, authTokenType);

            String authToken;

            // Up to five attempts. The failure of the last attempt propagates to the catch blocks
            // below, which end the whole run.
            authToken = PhotoSyncService.getAuthToken(context, account, authTokenType);

            // refresh the token if the handler asks for it
            if (authSchemeHandler.canHandle(authToken))
            {
                try
                {
                    authSchemeHandler.setup(context, account);
                }
                catch (OperationCanceledException e)
                {
                    throw new DavException("token refresh failed", e);
                }
            }

            // CardDAV client for the account URL, initialized below
            CardDavClient davClient = null;
            // photo sync retries
            boolean needRetry = false;
            // the rows that get a downloaded photo, rows whose download failed keep waiting
            Set written = new HashSet();

            BatchOperations batch = new BatchOperations(context.getContentResolver(), ContactsContract.AUTHORITY);

            // -------- retrieve details about the account ----------
            String username = accountManager.getUserData(account, "USER");
            String accountUrl = accountManager.getUserData(account, "URL");
            String certBase64 = accountManager.getUserData(account, "CERT");
            // parseBoolean(null) is false, so a missing flag disables preemptive authentication.
            boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
            String httpUsername = username;

            davClient = new CardDavClient(accountUrl);
            if (certBase64 != null)
            {
                davClient.addCertificate(CodecUtils.decodeCertificate(certBase64));
            }

            // try to authenticate
            authSchemeHandler.authorize(context, account, davClient, httpUsername, preemptiveAuth);

            // update photos if necessary.
            while (c.moveToNext())
            {
                ContentProviderOperation action = null;
                // Errors here (download failure, undecodable image, bad clip rect) skip only this
                // row. SYNC3 stays 1, so the row is picked up on a later run.
                try
                {
                    // Column order from the query: 0 _ID, 1 SYNC2 photo URL, 2 SYNC4 clip rect, 3
                    // SYNC1 digest, 4 PHOTO_FILE_ID, 5 PHOTO blob. Rows without an http URL only
                    // get a missing digest filled in.
                    String photoUrl = c.getString(1);
                    if (photoUrl != null && photoUrl.startsWith("http"))
                    {
                        long photoId = c.getLong(0);

                        String clipRect = c.getString(2);
                        if (photoUrl != null && photoUrl.startsWith("http"))
                        {
                            // Handles colons escaped with a backslash. removeAll strips every
                            // backslash, so "http\:" becomes "http:".
                            if (photoUrl.startsWith("http\\:") || photoUrl.startsWith("https\\:"))
                            {
                                Logger.info("org.dmfs.carddav.photosync.PhotoSyncService", "improperly quoted url found " + photoUrl);
                                photoUrl = CodecUtils.removeAll(photoUrl, "\\");
                            }
                            Logger.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "downloading photo from " + photoUrl);

                            // download the photo
                            byte[] photoData = davClient.downloadBytes(photoUrl);
                            if (photoData != null)
                            {
                                // scale image and apply clip rect
                                PhotoCropper cropper = new PhotoCropper(photoData);
                                // The clip rect is applied first, so the square is centred within
                                // the clipped area.
                                PhotoEntity2.applyClipRect(cropper, clipRect);
                                cropper.cropToSquare();
                                cropper.scaleToFit(maxDimension, maxDimension);

                                // compress with 97% quality if the max dimension is less than or equal 256, 92% if it is larger and 95% before ICS
                                int jpgQuality = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 95 : (maxDimension <= 256 ? 97 : 92);
                                photoData = cropper.compressToJpeg(jpgQuality);

                                ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(dataUri);
                                operation.withSelection("_id=" + photoId, null);
                                operation.withValue(Photo.PHOTO, photoData);
                                // On ICS, SYNC3 stays 1 and SYNC1 is emptied, so the second pass
                                // computes the digest from the display photo stored by this write.
                                // Before ICS, the digest of the stored bytes is written now, and
                                // SYNC3 = 0 finishes the row.
                                operation.withValue(Data.SYNC3, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 1 : 0);
                                operation.withValue(Data.SYNC1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "" : CodecUtils.toHexJoined("", CodecUtils.digest("MD5", photoData)));
                                action = operation.build();
                                if (photoData != null)
                                {
                                    Logger.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "image length: " + photoData.length);
                                }
                            }
                        }

                        // Any downloaded photo requires the second pass below.
                        if (action != null)
                        {
                            // mark this account as needing a retry for syncing photos
                            needRetry = true;
                            written.add(photoId);
                        }

                    }
                    else
                    {
                        // add the digest if it's missing
                        photoDigest = c.getString(3);
                        if (TextUtils.isEmpty(photoDigest))
                        {
                            action = buildDigestUpdate(c.getLong(0), c.getLong(4), c.getBlob(5));
                        }
                    }
                    if (action != null)
                    {
                        batch.add(action);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

                // Writes queued operations once more than 5 have collected, to keep each batch
                // small.
                if (batch.size() > 5)
                {
                    batch.execute();
                }

            }
            // Must run before the re-query so the second pass sees the photos just written.
            batch.execute();

            if (!needRetry)
            {
                // we are done
                return;
            }

            c.close();

            // second pass: add the missing digests of the photos stored above
            c = context.getContentResolver().query(Data.CONTENT_URI,
                    new String[] { Data._ID, Data.SYNC2, Data.SYNC4, Data.SYNC1, Photo.PHOTO_FILE_ID, Photo.PHOTO },
                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
                    new String[] { account.name, account.type, Photo.CONTENT_ITEM_TYPE }, null);

            if (c == null)
            {
                return;
            }

            batch = new BatchOperations(context.getContentResolver(), ContactsContract.AUTHORITY);

            while (c.moveToNext())
            {
                // Only rows written with an empty digest by the first pass are updated.
                // buildDigestUpdate also clears SYNC3 for them.
                if (TextUtils.isEmpty(c.getString(3)) && written.contains(c.getLong(0)))
                {
                    ContentProviderOperation action = buildDigestUpdate(c.getLong(0), c.getLong(4), c.getBlob(5));
                    if (action != null)
                    {
                        batch.add(action);
                    }
                }
            }
            batch.execute();

        }
        catch (OperationCanceledException e)
        {
            e.printStackTrace();
        }
        catch (AuthenticatorException e)
        {
            e.printStackTrace();
        }
        catch (DavException e)
        {
            e.printStackTrace();
        }
        catch (DavSyntaxException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            // Unexpected errors are shown to the user as a notification rather than only logged.
            NotificationBuilder notification = new NotificationBuilder(context, e);
            // display HTML only if the exception message contains HTML
            notification.setHtmlEnabled(e.getMessage() != null && e.getMessage().contains("</")).show();
            Logger.verbose("org.dmfs.carddav.photosync.PhotoSyncService", " " + e.getMessage(), e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
            try
            {
                // Runs on every exit, including the early returns, so the log file is always
                // closed.
                Logger.closeLogFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
