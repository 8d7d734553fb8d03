/*
 * Keeps a contact photo as bytes plus a digest and a crop rectangle string, and moves it between a
 * contacts-provider photo row and Encoded sync elements. The Cursor constructor reads the stored
 * bytes, an optional file id and the sync columns, then recomputes a digest to detect local
 * changes. addChild digests incoming bytes, crops them square to the loader's maximum dimension
 * and recompresses them as JPEG. buildOperations inserts, updates or deletes the row through the
 * ContactEditor. getParameter embeds the digest, so the digest decides compatibility.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

import android.util.Base64;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoCropper;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Encoded;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

public class PhotoEntity2 extends ContactEntity implements Encoded
{
	/**
	 * Bytes stored in data15; after addChild they hold either the recompressed crop or the decoded
	 * fallback, never the element's original bytes.
	 */
	private byte[] image;
	/**
	 * Exposed through getMimeType and part of getParameter. From a row it is data_sync2. From an
	 * element it is the MD5 hex of the incoming bytes or, when there are no bytes, the element's
	 * getMimeType value.
	 */
	private String digest;
	/**
	 * Crop rectangle as colon-separated x:y:w:h, carried in the Encoded encoding slot and stored
	 * in data_sync4.
	 */
	private String clipRect;
	/**
	 * Stays -1 unless data14 could be read on API 14 or later; the constructor's digest lookup and
	 * getData use the file only when this is set.
	 */
	private long fileId = -1;


	public PhotoEntity2(android.database.Cursor cursor) throws IOException
	{
		if (!"vnd.android.cursor.item/photo".equals(cursor
			.getString(cursor.getColumnIndexOrThrow("mimetype"))))
		{
			throw new IOException("can not load contact");
		}
		rawId = cursor.getLong(cursor.getColumnIndex("_id"));
		image = cursor.getBlob(cursor.getColumnIndex("data15"));
		// Any exception while reading data14 is swallowed, leaving fileId at -1 and the blob as
		// the only image source.
		if (Build.VERSION.SDK_INT >= 14)
		{
			try
			{
				fileId = cursor.getLong(cursor.getColumnIndex("data14"));
				Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "load file id " + fileId);
			}
			catch (Exception e)
			{

			}
		}
		digest = cursor.getString(cursor.getColumnIndex("data_sync2"));
		String sync1 = cursor.getString(cursor.getColumnIndex("data_sync1"));
		int modified = cursor.getInt(cursor.getColumnIndex("data_sync3"));
		clipRect = cursor.getString(cursor.getColumnIndex("data_sync4"));

		String currentDigest = null;
		if (fileId != -1)
		{
			currentDigest = DisplayPhotoLoader.getInstance().getPhotoDigest("MD5", fileId);
			Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "load digest from image: " + currentDigest);
		}
		// When no file digest is available, the MD5 of the data15 blob, joined as hex without
		// separators, is used instead.
		if (currentDigest == null)
		{
			currentDigest = CodecUtils.toHexJoined("",
				CodecUtils.digest("MD5", image));
			Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "load digest from db: " + currentDigest);
		}

		// A row without a stored digest adopts the freshly computed one, so it is never marked as
		// modified.
		if ((TextUtils.isEmpty(digest)))
		{
			digest = currentDigest;
		}
		else
		{
			// The current image differs from the hash recorded in data_sync1 while data_sync3 is
			// 0. Wrapping the digest in "xxx" changes getParameter, so this entity no longer
			// matches the one built from the unchanged digest. Rows saved by buildOperations on API
			// 14+ store data_sync3 = 1, so this only fires for rows saved with 0.
			if ((!TextUtils.equals(currentDigest, sync1)) && (modified == 0))
			{
				digest = "xxx" + digest + "xxx";
				Logger.info("org.dmfs.contacts.entity.ContactPhoto", "image has been modified");
			}
		}
		Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "Create Photo from db ");
	}


	public PhotoEntity2(Element element) throws IOException, InstantiationException, SyncDataException,
		DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(element);
	}


	@Override
	public final void addChild(Element element)
	{
		int maxDimensions = DisplayPhotoLoader.getInstance().getMaxDimension();
		image = ((Encoded) element).getData();
		clipRect = ((Encoded) element).getEncoding();

		// The digest is taken from the element's bytes before cropping, so it identifies the
		// source image, not the JPEG that gets stored.
		if (image != null)
		{
			digest = CodecUtils.toHexJoined("",
				CodecUtils.digest("MD5", image));

			try
			{
				PhotoCropper cropper = new PhotoCropper(image);
				applyClipRect(cropper, clipRect);

				// The clip rectangle must be applied first; only then is the result cut square and
				// scaled to fit maxDimensions on both sides.
				cropper.cropToSquare();
				cropper.scaleToFit(maxDimensions, maxDimensions);

				int quality;
				// Quality depends on platform and size: on API 14 or later a maximum of 256 or
				// less gives 97 and e.g. 720 gives 92, while older platforms always use 95.
				if (Build.VERSION.SDK_INT >= 14)
				{
					if (maxDimensions <= 256)
					{
						quality = 97;
					}
					else
					{
						quality = 92;
					}
				}
				else
				{
					quality = 95;
				}

				image = cropper.compressToJpeg(quality);

				if (image != null)
				{
					Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "image length: "
						+ image.length);
				}
			}
			catch (IllegalArgumentException e)
			{
				// If the cropper rejects the bytes, the fallback constant is stored, but the
				// digest stays that of the rejected input.
				image = Base64.decode(
					"/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z",
					0);
				Logger.verbose("org.dmfs.contacts.entity.ContactPhoto",
					"count not decode photo, using default");
			}
		}
		else
		{
			// Without bytes, the digest comes from the element's mime-type slot and the fallback
			// bytes are stored.
			digest = ((Encoded) element).getMimeType();
			image = Base64.decode(
				"/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z",
				0);
		}
		this.dirty = true;
	}


	/**
	 * Parses x:y:w:h and sets the crop on the cropper. A null string leaves the cropper untouched,
	 * and a malformed one, e.g. fewer than four parts or a non-number, is printed and ignored.
	 */
	public static void applyClipRect(PhotoCropper cropper, String clipRect)
	{
		if (clipRect != null)
		{
			try
			{
				String[] parts = clipRect.split(":");
				int x = Integer.parseInt(parts[0]);
				int y = Integer.parseInt(parts[1]);

				int w = Integer.parseInt(parts[2]);
				int h = Integer.parseInt(parts[3]);

				// flip the clip rect vertically

				y = cropper.height - y - h;

				Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", clipRect + " " + cropper.height + "    " + cropper.width);
				// y was flipped before this call, e.g. height 100, y 10 and h 30 give a top of 60.
				cropper.setCropRect(x, y, w, h);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// An unchanged entity queues nothing and returns false.
		if (!dirty && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			// Deletion removes the whole data row.
			editor.deleteDataRow(rawId);
			deleted = false;
			dirty = false;
			return true;
		}
		else
		{
			ContentProviderOperation.Builder op = null;
			// rawId -1 inserts a new row, -2 fails with IOException before any value is written,
			// and any other id updates that row.
			if (rawId == -1)
			{
				op = editor.insertDataRow();
			}
			else if (rawId != -2)
			{
				op = editor.updateDataRow(rawId);
			}
			else
			{
				throw new IOException("can not update new entry");

			}
			op.withValue("mimetype", "vnd.android.cursor.item/photo");
			op.withValue("data15", image);

			op.withValue("data_sync2", digest);

			// the MD5 sum of the image is only stored below API level 14
			op.withValue("data_sync1", Build.VERSION.SDK_INT >= 14 ? "" : CodecUtils.toHexJoined("",
				CodecUtils.digest("MD5", image)));

			// data_sync3 becomes 0 only for a digest not starting with http on a platform below
			// API 14; every other case stores 1, which the constructor's modified check later
			// reads back.
			int isTouched = (!digest.startsWith("http") && Build.VERSION.SDK_INT < 14) ? 0 : 1;
			op.withValue("data_sync3", isTouched);

			// set clip rect
			op.withValue("data_sync4", clipRect);
			Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "storing clip rect " + clipRect);

			editor.addOperation(op);

			dirty = false;
			return true;
		}
	}


	@Override
	public final boolean matches(Element element)
	{
		// Compatibility already means equal digests; the crop strings must also be equal, and two
		// nulls count as equal.
		return isCompatible(element)
			&& TextUtils.equals(clipRect, ((Encoded) element).getEncoding());
	}


	@Override
	public final byte[] getData()
	{
		// Only the Cursor constructor can set fileId, so element-built entities always return the
		// processed bytes.
		if (fileId != -1)
		{
			// load the photo directly from its file
			byte[] data = DisplayPhotoLoader.getInstance().loadPhoto(fileId);

			if (data != null)
			{
				Logger.verbose("org.dmfs.contacts.entity.ContactPhoto", "returning image for " + fileId);
				return data;
			}
			else
			{
				// When the file load fails, the data15 blob is returned instead.
				Logger.error("org.dmfs.contacts.entity.ContactPhoto", "no photo returned for " + fileId);
			}
		}
		return image;
	}


	@Override
	public final String getMimeType()
	{
		return digest;
	}


	@Override
	public final String getEncoding()
	{
		return clipRect;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return Encoded.class.isInstance(element)
			&& this.getParameter().equals((element).getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return Encoded.class.isInstance(element);
	}


	@Override
	public final String getParameter()
	{
		// e.g. digest ab12 gives ...SyncPhoto:ab12, and isCompatible compares these whole strings.
		return "org.dmfs.sync.entities.contacts.SyncPhoto" + ":" + digest;
	}

}
