package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;

import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;

/**
 * Represents a vCard property that contains a list of values separated by a comma or a semicolon, depending on the property.<br/>
 * The values of a {@link TextListEntity} can be decoded, to be accessible as well as the whole encoded value.
 * <p>
 * Examples:<br/>
 * <code>CATEGORIES:TRAVEL AGENT,INSURANCE AGENT,CONSULTANT</code><br/>
 * <code>CATEGORIES:INTERNET,IETF,INDUSTRY,INFORMATION TECHNOLOGY</code><br/>
 * <code>N:Public;John;Quinlan;Mr.;Esq.</code>
 * 
 */
public class TextListEntity extends VCardEntity
{
	public TextListEntity(String group, String name, TypeMapping typeMapper, String value)
	{
		super(new MimeDirProperty(group, name), typeMapper);
		// Commas and semicolons are escaped, so the whole string stays one list item.
		property.setEncodedValue(CodecUtils.escapeChars(value, new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}


	/**
	 * Elements must be TextListEntity objects, or the cast throws. Their decoded values are
	 * already escaped, so they are joined with ',' without escaping again.
	 */
	public TextListEntity(String group, String name, TypeMapping typeMapper, ArrayList values) throws DecodeException, MissingValueException
	{
		super(new MimeDirProperty(group, name), typeMapper);
		String[] encodedValues = new String[values.size()];
		int i = 0;
		// Decoding happens here, so a DecodeException or MissingValueException from any element
		// aborts construction.
		for (TextListEntity entity : (ArrayList<TextListEntity>) values)
		{
			encodedValues[i++] = entity.property.getDecodedValue();
		}
		property.setEncodedValue(TextUtils.join(",", encodedValues));
	}


	public TextListEntity(String group, String name, TypeMapping typeMapper, String[] values)
	{
		super(new MimeDirProperty(group, name), typeMapper);
		// escape and merge all values
		int l = values.length;
		String[] escapedValues = new String[l];

		for (int i = 0; i < l; i++)
		{
			// Each item is escaped before the join. A comma inside an item therefore never acts as
			// a separator.
			escapedValues[i] = CodecUtils.escapeChars(values[i], new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n");
		}

		// The list constructors always join with ','. A ';'-separated property such as N has to be
		// built from one pre-joined string.
		property.setEncodedValue(TextUtils.join(",", escapedValues));
	}


	public TextListEntity(MimeDirProperty property, TypeMapping typeMapper)
	{
		super(property, typeMapper);

		try
		{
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
	 * Splits the decoded value of the property by a delimiter and unescapes the parts.
	 * 
	 * @param delimiter
	 *            A delimiter {@link String} to split the value of the property.
	 * @return An array that contains the values, after the value has been split and decoded.
	 * @throws DecodeException
	 *             if the value couldn't be decoded.
	 * @throws MissingValueException
	 *             if the current {@link TextListEntity} has no value.
	 */
	public final String[] splitValues(String delimiter) throws DecodeException, MissingValueException
	{
		// The delimiter depends on the property: ',' for CATEGORIES, ';' for N. Each part is then
		// unescaped in a single pass.
		ArrayList splittedValues = CodecUtils.splitUnescaped(property.getDecodedValue(), delimiter);
		int l = splittedValues.size();
		for (int i = 0; i < l; i++)
		{
			splittedValues.set(i, CodecUtils.unescapeText((String) splittedValues.get(i)));
		}
		return (String[]) splittedValues.toArray(new String[l]);
	}


	/**
	 * Splits the encoded value by a delimiter and returns the values as an array of {@link TextListEntity}s.
	 * 
	 * @param delimiter
	 *            The delimiter {@link String} to divide the value into separate entities.
	 * @return An array of {@link TextListEntity}s that contains splitted values.
	 * @throws DecodeException
	 *             if the value couldn't be decoded.
	 * @throws MissingValueException
	 *             if the current property has no value.
	 */
	public final TextListEntity[] getEntities(String delimiter) throws DecodeException, MissingValueException
	{
		String[] splittedValues = splitValues(delimiter);
		TextListEntity[] splittedEntities;
		int l = splittedValues.length;
		if (l == 0)
		{
			splittedEntities = new TextListEntity[0];
		}
		else
		{
			splittedEntities = new TextListEntity[splittedValues.length];
			String group = property.getGroup();
			String name = property.getName();
			TypeMapping mapper = getTypeMapper();
			for (int i = 0; i < l; i++)
			{
				// Each part is already unescaped, and the String constructor escapes it again. The
				// new entities share this property's group, name and type mapper.
				splittedEntities[i] = new TextListEntity(group, name, mapper, splittedValues[i]);
			}
		}
		return splittedEntities;
	}
}
