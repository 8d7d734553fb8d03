package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.ValueException;

/**
 * A class that represents an individual's photo or picture, organization logo, or other image that is associated with the vCard object.
 */
public class PhotoEntity extends VCardEntity
{
	/**
	 * Detects the image type from a byte array.
	 * 
	 * @param bytes
	 *            A byte array that contains the binary image.
	 * @return A {@link String} that contains the image type.
	 */
	private static String detectImageType(byte[] bytes)
	{
		// Data shorter than the header being checked, or otherwise unrecognised data, yields an
		// empty type.
		if (bytes == null || bytes.length < 2)
		{
			return "";
		}

		// check if it is already a JPEG.
		if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8)
		{
			return "JPEG";
		}
		// check if it is already a PNG.
		else if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' && bytes[4] == '\r' && bytes[5] == '\n' && bytes[6] == 26
				&& bytes[7] == '\n')
		{
			return "PNG";
		}

		return "";
	}


	/**
	 * Creates a new vCard property that represents an individual's photo or picture, organization logo, or other image that is associated with the vCard object.
	 * 
	 * @param group
	 *            The group of the new <code>PhotoEntity</code>.
	 * @param name
	 *            The name of the new <code>PhotoEntity</code>.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 * @param image
	 *            The URI of the image as a {@link String}.
	 */
	public PhotoEntity(String group, String name, TypeMapping typeMapper, String image)
	{
		super(new MimeDirProperty(group, name), typeMapper);
		// The URI is stored as the encoded value. Any TYPE parameter is removed because it
		// describes binary data only.
		property.setEncodedValue(image);

		try
		{
			property.removeParameter("TYPE");
			property.setParameter("VALUE", "URI");
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Creates a new vCard property that represents an individual's photo or picture, organization logo, or other image that is associated with the vCard object.
	 * 
	 * @param group
	 *            The group of the new <code>PhotoEntity</code>.
	 * @param name
	 *            The name of the new <code>PhotoEntity</code>.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 * @param image
	 *            The binary image to set.
	 */
	public PhotoEntity(String group, String name, TypeMapping typeMapper, byte[] image)
	{
		super(new MimeDirProperty(group, name), typeMapper);
		property.setBinaryValue(image);

		try
		{
			// An unrecognised image gets TYPE set to an empty string.
			property.setParameter("TYPE", detectImageType(image));
			property.setParameter("VALUE", "BINARY");
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Creates a new vCard property from an existing {@link MimeDirProperty} that represents an individual's photo or picture, organization logo, or other image that is
	 * associated with the vCard object.
	 * 
	 * @param property
	 *            The {@link MimeDirProperty} that contains the value.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 */
	public PhotoEntity(MimeDirProperty property, TypeMapping typeMapper)
	{
		super(property, typeMapper);

		try
		{
			// Normalizes the encoding before getBinary is used for type detection below. Failures
			// are only printed and construction continues.
			this.property.normalizeEncoding();

			if (!this.property.hasParameter("TYPE"))
			{
				String type = this.property.getParameter("TYPE");
				this.property.addParameter("TYPE", TextUtils.isEmpty(type) ? detectImageType(getBinary()) : type);
			}
		}
		catch (MissingValueException e)
		{
			e.printStackTrace();
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
		// Runs even when one of the steps above failed.
		this.property.mapParameterNames(this);
	}


	/**
	 * Checks whether the value of the current <code>PhotoEntity</code> is a value or a URI.
	 * 
	 * @return <code>true</code> if the value is not a URI, <code>false</code> otherwise.
	 */
	private boolean usesUriValue()
	{
		// Returns true whenever VALUE is absent or anything other than "URI" (case-insensitive).
		// getBinary and getUri branch on this result.
		String imageType = property.getParameter("VALUE");
		return TextUtils.isEmpty(imageType) || !"URI".equalsIgnoreCase(imageType);
	}


	@Override
	public final String mapName(String value)
	{
		if ("JPEG".equalsIgnoreCase(value) || "PNG".equalsIgnoreCase(value))
		{
			return "TYPE";
		}
		else if ("BINARY".equalsIgnoreCase(value) || "URI".equalsIgnoreCase(value))
		{
			return "VALUE";
		}
		else
		{
			return null;
		}
	}


	/**
	 * Returns the binary image.
	 * 
	 * @return A byte array that contains the binary image, or <code>null</code> if the value is a URI.
	 * @throws DecodeException
	 *             if the value of the current {@link PhotoEntity} can't be decoded.
	 * @throws MissingValueException
	 *             if the current {@link PhotoEntity} has no value.
	 */
	public final byte[] getBinary() throws DecodeException, MissingValueException
	{
		// Bytes are returned only when VALUE is not "URI", and null otherwise.
		return usesUriValue() ? property.getDecodedBytes() : null;
	}


	/**
	 * Returns the URI of the photo.
	 * 
	 * @return A {@link String} that contains the URI.
	 * @throws DecodeException
	 *             if the value of the current {@link PhotoEntity} can't be decoded.
	 * @throws MissingValueException
	 *             if the current {@link PhotoEntity} has no value.
	 */
	public final String getUri() throws DecodeException, MissingValueException
	{
		// The string is returned only when VALUE is "URI".
		return !usesUriValue() ? property.getDecodedValue() : null;
	}
}
