/*
 * Wraps a text-list property. The array constructor escapes backslash, semicolon and comma in each
 * item, turns line breaks into \n, and joins the items with commas; the property constructor only
 * decodes the value.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

public class TextListEntity extends VCalendarEntity
{

	public TextListEntity(String pName, String pGroup, String[] pText)
	{
		super(new MimeDirProperty(pName, pGroup));
		int i, amount = pText.length;
		String[] lines = new String[amount];
		for (i = 0; i < amount; i++)
		{
			// Example: {"a,b", "c"} gives a\,b,c, so a comma inside an item stays distinct from
			// the separators.
			lines[i] = CodecUtils.escapeChars(pText[i], new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n");
		}
		property.setValue(TextUtils.join(",", lines));
	}


	public TextListEntity(MimeDirProperty pProperty)
	{
		super(pProperty);
		try
		{
			property.decodeValue();
		}
		catch (MissingValueException e1)
		{
			e1.printStackTrace();
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
		}
	}

}
