package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

public class TextEntity extends VCalendarEntity
{

	public TextEntity(String pName, String pGroup, String pText)
	{
		super(new MimeDirProperty(pName, pGroup));
		// Backslash, semicolon and comma are escaped, and line breaks are written as the escape
		// \n.
		property.setValue(CodecUtils.escapeChars(pText, new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}


	public TextEntity(MimeDirProperty pProperty)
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


	public final String getText() throws DecodeException, MissingValueException 
	{
		// \n, \N and \r\n become newlines, any other escaped character is kept without its backslash. For example, "a\,b"
		// becomes "a,b".
		return CodecUtils.unescapeText(property.getValue());
	}

}
