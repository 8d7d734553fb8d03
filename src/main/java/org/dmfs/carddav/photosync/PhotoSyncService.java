package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.IOException;

import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.dav.errors.DavException;
import org.dmfs.log.Logger;

/**
 * PhotoSyncService that syncs contact photos in background. This service is triggered internally by {@link #startPhotoSyncIfNeeded(Context, Account)}.
 * 
 */
public final class PhotoSyncService extends Service
{

    @Override
    public final IBinder onBind(final Intent intent)
    {
        return null;
    }


    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        Logger.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "photo sync service called");
        // Must run before the thread is built: PhotoSyncThread's constructor calls
        // DisplayPhotoLoader.getInstance(), which throws IllegalStateException if the loader was
        // never initialized. Repeated calls keep the first instance.
        DisplayPhotoLoader.initialize(this.getApplicationContext());
        // With a null intent there is no account, so no sync thread is started.
        if (intent != null)
        {
            new PhotoSyncThread(this, this, (Account) intent.getParcelableExtra("account")).start();
        }

        // don't restart the service if it gets killed after returning from here
        return START_NOT_STICKY;
    }


    /**
     * Start the service to sync all photos of the given account if necessary.
     * 
     * 
     * @param context
     *            A valid {@link Context}
     * @param account
     *            An {@link Account} to sync.
     * @return <code>true</code> if a photo sync is necessary, <code>false</code> otherwise.
     */
    public static boolean startPhotoSyncIfNeeded(Context context, final Account account)
    {
        if (hasPhotoToSync(context, account))
        {
            Intent intent = new Intent(context, PhotoSyncService.class);
            intent.putExtra("account", account);
            Logger.verbose("org.dmfs.carddav.photosync.PhotoSyncService", "photo sync necessary, calling serivce");
            context.startService(intent);
            return true;
        }
        // no photos to sync
        return false;
    }


    /**
     * Synchronously get an auth token, trying up to five times.
     * 
     * @param ctx
     *            Context
     * @param account
     *            The {@link Account} to get the token for.
     * @param authTokenType
     *            The type of the auth token.
     * @return The decoded auth token.
     * @throws AuthenticatorException
     */
    protected static String getAuthToken(Context ctx, Account account, String authTokenType) throws AuthenticatorException, IOException, DavException
    {
        AccountManager accountManager = AccountManager.get(ctx);

        // Counts down from 5 to 1. Earlier failures fall through to the next attempt, and the last
        // attempt (attempt == 1) rethrows. A null token throws DavException, which is not caught
        // here, so it ends the loop at once.
        for (int attempt = 5; attempt > 0; attempt--)
        {
            try
            {
                // Passing true asks AccountManager to post a notification if credentials are
                // needed instead of failing silently.
                String authToken = accountManager.blockingGetAuthToken(account, authTokenType, true);
                if (authToken == null)
                {
                    throw new DavException("get token was null");
                }

                // decode the encoded auth token
                return Obfuscators.INSTANCE.deobfuscate(ctx, authToken);
            }
            catch (OperationCanceledException e)
            {
                // retry if counter is greater than 0
                if (attempt == 1)
                {
                    throw new DavException("get token failed", e);
                }
            }
            catch (AuthenticatorException e)
            {
                // retry if counter is greater than 0
                if (attempt == 1)
                {
                    throw e;
                }
            }
            catch (IOException e)
            {
                // retry if counter is greater than 0
                if (attempt == 1)
                {
                    throw e;
                }
            }
        }
        // Not reached, because the last attempt either returns or throws.
        return null;
    }


    /**
     * Checks if there are any photos to sync for the given account.
     * 
     * @param context
     *            A {@link Context}.
     * @param account
     *            The {@link Account} to check.
     * @return <code>true</code> if there is at least one photo to sync, otherwise <code>false</code>.
     */
    private static boolean hasPhotoToSync(Context context, final Account account)
    {

        boolean hasPhoto = false;

        // SYNC3=1 marks this account's photo rows that still need work. The selection matches the
        // one in PhotoSyncThread.
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID }, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
                new String[] { account.name, account.type, Photo.CONTENT_ITEM_TYPE }, null);
        try
        {

            if (cursor != null && cursor.getCount() > 0)
            {
                hasPhoto = true;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return hasPhoto;
    }

}
