package org.dmfs.mimedir.vcard;

import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;

/**
 * This class represents a vCard property that contains free-form text.
 * <p>
 * Examples:<br/>
 * <code>NOTE:Project propectus is attached.</code>
 * 
 */
public class TextEntity extends VCardEntity
{
	/**
	 * Creates a new vCard property that contains free-form text.
	 * 
	 * @param group
	 *            The group of the new <code>TextEntity</code>.
	 * @param name
	 *            The name of the new <code>TextEntity</code>.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 * @param value
	 *            A {@link String} that contains the text.
	 */
	public TextEntity(String group, String name, TypeMapping typeMapper, String value)
	{
		super(new MimeDirProperty(group, name), typeMapper);
		// Backslash, semicolon and comma are escaped, and line breaks become a literal "\n", CRLF
		// first. For example, "x;y\nz" is stored as "x\;y\nz".
		property.setEncodedValue(CodecUtils.escapeChars(value, new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}


	/**
	 * Creates a new vCard property from an existing {@link MimeDirProperty} that contains free-form text.
	 * 
	 * @param property
	 *            The {@link MimeDirProperty} that contains the value.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 */
	public TextEntity(MimeDirProperty property, TypeMapping typeMapper)
	{
		super(property, typeMapper);

		try
		{
			// A decode failure is only printed, so the entity still exists and getText will throw
			// later.
			this.property.normalizeEncoding();
		}
		catch (MissingValueException e)
		{
			e.printStackTrace();
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Sets the free-form text value of the current <code>TextEntity</code>.
	 * 
	 * @param val
	 *            The text to set.
	 */
	public final void setText(String val)
	{
		// Uses the same escaping as the String constructor, so getText returns the original text.
		property.setEncodedValue(CodecUtils.escapeChars(val, new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}


	/**
	 * Returns the free-form text value of the current {@link TextEntity}.
	 * 
	 * @return A {@link String} that contains the free-form text value.
	 * @throws DecodeException
	 *             if the value couldn't be decoded.
	 * @throws MissingValueException
	 *             if the current {@link TextEntity} has no value.
	 */
	public final String getText() throws DecodeException, MissingValueException
	{
		// Reverses setText. The sequences "\r\n", "\n" and "\N" become newlines, and every other
		// escaped character loses its escaping backslash.
		return CodecUtils.unescapeText(property.getDecodedValue());
	}

}
