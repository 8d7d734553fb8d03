package org.dmfs.carddav.photosync;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.DisplayPhoto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.util.CodecUtils;

/**
 * Display photo helper, that provides appropriate values for different android versions.
 * 
 */
@SuppressWarnings("deprecation")
public final class DisplayPhotoLoader
{
    /**
     * Column of CONTENT_MAX_DIMENSIONS_URI that holds the display photo size in pixels.
     */
    private final static String COL_DISPLAY_MAX_DIM = "display_max_dim";

    private Context context;
    private int maxDimension;

    @SuppressLint("NewApi")
    private DisplayPhotoLoader(Context context)
    {
        Cursor c = null;
        // Before ICS there are no display photos. The context stays null here, so the ICS checks
        // in loadPhoto are what keep it from being used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            maxDimension = 128;
        }
        else
        {
            this.context = context;
            // Default kept if the query fails or returns no cursor.
            maxDimension = 256;
            try
            {
                c = this.context.getContentResolver().query(DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[] { COL_DISPLAY_MAX_DIM }, null, null, null);

                if (c != null)
                {
                    // On an empty cursor getInt throws, and the catch below keeps 256.
                    c.moveToFirst();
                    maxDimension = c.getInt(0);
                }
            }
            catch (Exception e)
            {
                // keep the default dimension
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
    }

    /**
     * Set once by initialize and never replaced.
     */
    private static DisplayPhotoLoader instance;


    /**
     * Get a singleton instance of the {@link DisplayPhotoLoader}. This method expects that {@link #initialize(Context)} was called once before.
     * 
     * @return The singleton instance.
     */
    public static DisplayPhotoLoader getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("DisplayPhotoLoader not initialized!");
        }
        return instance;
    }


    /**
     * Initialize the singleton instance. This method must be called once before any other method.
     * 
     * @param context
     *            Any {@link Context}.
     */
    public synchronized static void initialize(Context context)
    {
        // Later calls do nothing, so the context passed first is the one kept.
        if (instance == null)
        {
            instance = new DisplayPhotoLoader(context);
        }
    }


    /**
     * Return the digest for a display photo. This method works on all API levels returning <code>null</code> on versions below {@link Build.VERSION_CODES#ICE_CREAM_SANDWICH}.
     * 
     * @param digestName
     *            The digest algorithm
     * @param contactId
     *            The id of the display photo (API level >= {@link Build.VERSION_CODES#ICE_CREAM_SANDWICH} only).
     * @return The hexlified digest, or <code>null</code> if the photo could not be loaded or for platforms < {@link Build.VERSION_CODES#ICE_CREAM_SANDWICH}.
     */
    public final String getPhotoDigest(String digestName, long contactId)
    {
        String photoDigest = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            byte[] photoData = loadPhoto(contactId);
            if (photoData != null)
            {
                // Hex digits joined with no separator. An MD5 digest is 16 bytes, so it becomes 32
                // characters.
                photoDigest = CodecUtils.toHexJoined("", CodecUtils.digest(digestName, photoData));
            }
        }
        return photoDigest;
    }


    /**
     * Load the display photo with the given id. This always returns <code>null</code> for platforms below {@link Build.VERSION_CODES#ICE_CREAM_SANDWICH}.
     * 
     * 
     * @param contactId
     *            The id of the display photo to load.
     * @return The loaded photo data, or <code>null</code> if no photo exists, or there is an error.
     */
    @SuppressLint("NewApi")
    public final byte[] loadPhoto(long contactId)
    {
        byte[] data = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {

            Uri displayPhotoUri = ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, contactId);
            InputStream in = null;
            try
            {
                // A missing photo makes openAssetFileDescriptor throw FileNotFoundException, an
                // IOException, so null is returned. The photo is read in 64 KiB chunks until read
                // returns -1.
                in = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r").createInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(0x10000);
                byte[] chunk = new byte[0x10000];
                int step = 0;
                while ((step = in.read(chunk, 0, chunk.length)) >= 0)
                {
                    bos.write(chunk, 0, step);
                }
                bos.flush();
                bos.close();
                in.close();
                data = bos.toByteArray();
            }
            catch (IOException e)
            {
                // error loading photo, don't raise an exception in this case
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        // nothing more to do
                    }
                }
            }
        }
        return data;
    }


    /**
     * Get the maximum dimension for display photos for the current platform version. This returns 128 for platforms below {@link Build.VERSION_CODES#ICE_CREAM_SANDWICH}.
     * 
     * @return The maximum dimension in pixels.
     */
    public final int getMaxDimension()
    {
        // maxDimension is also 128 below ICS, so both branches agree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            return maxDimension;
        }
        else
        {
            return 128;
        }
    }
}
