package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;

import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;

/**
 * Represents a vCard property that contains multiple values separated by a semicolon (<code>;</code>), e.g. a post-office box value.
 */
public class StructuredTextEntity extends VCardEntity
{
	/**
	 * Holds the parts still escaped. It stays null until first read for parsed properties, and is
	 * filled up front by the array constructor.
	 */
	private ArrayList values = null;
	/**
	 * Set only by the array constructor. The property value stays unset until writeTo or toString
	 * copies the joined parts into it.
	 */
	private boolean pendingWrite = false;


	public StructuredTextEntity(String group, String name, TypeMapping typeMapper, String[] values)
	{
		super(new MimeDirProperty(group, name), typeMapper);
		this.values = new ArrayList();

		for (String value : values)
		{
			// "\r\n" is replaced before "\n" so that a CRLF becomes a single "\n" escape. For
			// example, "a;b\r\nc" becomes "a\;b\nc" with a literal backslash-n.
			this.values.add((CodecUtils.escapeChars(value, new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n")));
		}

		pendingWrite = true;
	}


	public StructuredTextEntity(MimeDirProperty property, TypeMapping typeMapper)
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
	 * Returns one of the values of the current {@link StructuredTextEntity}.<br/>
	 * If the value is empty or the index is out of range the returned value will be an empty string.<br/>
	 * <b>Note:</b> <i>The index of the values start with 0.</i>
	 * 
	 * @param index
	 *            The index of the value.
	 * @return A {@link String}.
	 * @throws MissingValueException
	 *             if no value is set.
	 * @throws DecodeException
	 *             if there was a problem decoding one of the values, or if the value has an unknown encoding
	 */
	public final String getValue(int index) throws DecodeException, MissingValueException
	{
		if (values == null)
		{
			// Parsed once and cached. Later changes to the property value are not seen.
			values = CodecUtils.splitUnescaped(property.getDecodedValue(), ";");
		}

		// The escape sequences are undone in a single pass, so "\r\n" leaves no stray "r". An
		// index past the end returns "".
		return values.size() > index ? CodecUtils.unescapeText((String) values.get(index))
			: "";
	}


	/**
	 * Writes the current {@link StructuredTextEntity} to a given {@link FoldingWriter}.
	 * 
	 * @param writer
	 *            A {@link FoldingWriter} object to write the values to.
	 */
	@Override
	public final void writeTo(FoldingWriter writer)
	{
		if (pendingWrite)
		{
			// The parts are joined with ';' and pendingWrite is cleared, so this copy happens at
			// most once.
			property.setEncodedValue(TextUtils.join(";", values));
			pendingWrite = false;
		}
		super.writeTo(writer);
	}


	/**
	 * Returns an array which contains all values of the this {@link StructuredTextEntity}. Modifications to the returned array are not reflected in this
	 * {@link StructuredTextEntity}.
	 * 
	 * @return An array with all text values
	 * @throws DecodeException
	 *             if the current value can't be decoded.
	 * @throws MissingValueException
	 *             if this {@link StructuredTextEntity} has no value set.
	 */
	public final String[] getValues() throws DecodeException, MissingValueException
	{
		if (values == null)
		{
			values = CodecUtils.splitUnescaped(property.getDecodedValue(), ";");
		}

		// Returns a copy of the cached parts, still in their escaped form.
		return (String[]) values.toArray(new String[values.size()]);
	}


	/**
	 * Checks whether all values of this {@link StructuredTextEntity} are empty.
	 * 
	 * @return <code>true</code> if all values are empty, <code>false</code> otherwise.
	 * @throws DecodeException
	 *             if the current value can't be decoded.
	 * @throws MissingValueException
	 *             if this {@link StructuredTextEntity} has no value set.
	 */
	public final boolean isEmpty() throws DecodeException, MissingValueException
	{
		if (values == null)
		{
			values = CodecUtils.splitUnescaped(property.getDecodedValue(), ";");
		}

		// True also when the value has no parts at all.
		for (String value : (ArrayList<String>) values)
		{
			if (!TextUtils.isEmpty(value))
			{
				return false;
			}
		}

		return true;
	}


	@Override
	public String toString()
	{
		if (pendingWrite)
		{
			// Applies the same one-time flush as writeTo so that toString shows the values from
			// the constructor.
			property.setEncodedValue(TextUtils.join(";", values));
			pendingWrite = false;
		}

		return super.toString();
	}
}
