package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

import org.dmfs.log.Logger;

/**
 * Helper class to crop and/or scale a given bitmap.</br>
 * <b>Example:</b>
 * 
 * <pre>
 * PhotoCropper cropper = new PhotoCropper(bitmapData);
 * PhotoEntity2.applyClipRect(cropper, clipRect);
 * cropper.cropToSquare();
 * cropper.scaleToFit(128, 128);
 * byte[] scaledData = cropper.compressToJpeg(100);
 * </pre>
 * 
 */
public final class PhotoCropper
{

    private final static String LOG_TAG = PhotoCropper.class.getCanonicalName();


    /**
     * The width of the data of the original image before cropping.
     */
    public final int width;

    /**
     * The height of the data of the original image before cropping.
     */
    public final int height;

    private final Bitmap bitmap;
    private final byte[] originalData;
    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth;
    private int cropHeight;
    private float scale = 1;


    /**
     * Create a new {@link PhotoCropper} from the given bitmap data.
     * 
     * @param data
     *            The image data as byte array.
     */
    public PhotoCropper(byte[] data)
    {
        this.originalData = data;
        // Undecodable data makes this throw IllegalArgumentException, which the sync thread
        // catches for each row and then skips that row.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
        {
            throw new IllegalArgumentException("Could not decode image data.");
        }

        // The crop rectangle starts as the whole image.
        cropWidth = width = bitmap.getWidth();
        cropHeight = height = bitmap.getHeight();
    }


    /**
     * Crop as much as possible to make the image a square.
     */
    public final void cropToSquare()
    {
        if (cropWidth != cropHeight)
        {
            // make image square by cropping the center
            int size = Math.min(cropWidth, cropHeight);
            // Centres the square inside the current crop, not the whole image, so call this after
            // setCropRect. For example, 300x200 gives size 200 and cropX += 50.
            cropX += (cropWidth - size) >> 1;
            cropY += (cropHeight - size) >> 1;
            cropWidth = cropHeight = size;
        }
    }


    /**
     * Scale the image by keeping its aspect ratio to fit inside a the given dimensions.
     * 
     * @param maxWidth
     *            The maximum width for the image
     * @param maxHeight
     *            The maximum height for the image.
     */
    public final void scaleToFit(int maxWidth, int maxHeight)
    {
        // Only ever scales down, so scale stays 1 for images already within bounds. For example, a
        // 512x512 crop with a max of 256 gives scale 0.5.
        if (cropWidth > maxWidth || cropHeight > maxHeight)
        {
            // scale image to fit into max, keeping aspect ratio
            float scale = Math.min(((float) maxWidth) / cropWidth, ((float) maxHeight) / cropHeight);
            this.scale = scale;
        }
    }


    /**
     * Sets the crop rectangle for this image. The crop rectangle is specified in pixels in relation to the entire image.
     * 
     * @param x
     *            The left offset.
     * @param y
     *            The top offset.
     * @param width
     *            The width.
     * @param height
     *            The height.
     */
    public final void setCropRect(int x, int y, int width, int height)
    {
        // Clamps the origin into the image and the size to the area left. For example, with width
        // 100, x=80 and width=50 give cropWidth 20.
        cropX = Math.max(0, Math.min(x, this.width));
        cropY = Math.max(0, Math.min(y, this.height));
        cropWidth = Math.min(width, this.width - cropX);
        cropHeight = Math.min(height, this.height - cropY);
    }


    /**
     * Get the image, cropped and/or scaled.
     * 
     * @param quality
     *            The quality for JPEG compression (1 worst ... 100 best).
     * @return The JPEG compressed image data, or the original data if the image has not been cropped or scaled.
     */
    public final byte[] compressToJpeg(int quality)
    {
        Bitmap out;
        // When the image is neither cropped nor scaled, the original bytes are returned unchanged,
        // in whatever format they had, and quality is ignored.
        if (scale < 1)
        {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Filtering is enabled for smoother downscaling.
            out = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);
            Logger.info(LOG_TAG, "cropped & scaled photo from " + width + "x" + height + " down to " + out.getWidth() + "x" + out.getHeight());
        }
        else if (cropWidth < width || cropHeight < height)
        {
            out = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
            Logger.info(LOG_TAG, "cropped photo from " + width + "x" + height + " to " + out.getWidth() + "x" + out.getHeight());
        }
        else
        {
            // image is within limits
            return originalData;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

}
