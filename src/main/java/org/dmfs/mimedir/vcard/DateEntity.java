package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.util.Date;

import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;

/**
 * Represents a vCard property that contains a date.
 */
public class DateEntity extends VCardEntity
{
	/**
	 * Creates a new vCard property that contains a {@link Date}.
	 * 
	 * @param group
	 *            The group of the new <code>DateEntity</code>.
	 * @param name
	 *            The name of the new <code>DateEntity</code>.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 * @param date
	 *            The {@link Date} to set.
	 */
	public DateEntity(String group, String name, TypeMapping typeMapper, Date date)
	{
		// The formatted date is stored as the encoded value without text escaping.
		super(new MimeDirProperty(group, name), typeMapper);
		property.setEncodedValue(VCardDateFormat.formatDate(date));
	}


	/**
	 * Creates a new vCard property from an existing {@link MimeDirProperty} that contains a {@link Date}.
	 * 
	 * @param property
	 *            The {@link MimeDirProperty} that contains the value.
	 * @param typeMapper
	 *            A {@link TypeMapping} object used to convert parameter names.
	 */
	public DateEntity(MimeDirProperty property, TypeMapping typeMapper)
	{
		// Keeps the given property as it is. Any parse problem shows up only when getDate is
		// called.
		super(property, typeMapper);
	}


	/**
	 * Returns the {@link Date} of the property.
	 * 
	 * @return A {@link Date} instance.
	 * @throws ParseException
	 *             if the value couldn't be parsed as date value.
	 * @throws DecodeException
	 *             if the value can't be decoded.
	 * @throws MissingValueException
	 *             if the property has no value.
	 */
	public final Date getDate() throws ParseException, DecodeException, MissingValueException
	{
		// Parsing happens on every call, so a malformed value fails here each time and not at
		// construction.
		return VCardDateFormat.parseDate(property.getDecodedValue());
	}
}
