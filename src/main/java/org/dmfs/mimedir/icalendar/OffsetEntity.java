/*
 * Wraps a UTC offset property and converts between milliseconds and the +HHMM or -HHMM text form.
 */
package org.dmfs.mimedir.icalendar;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.util.DecodeException;

public class OffsetEntity extends VCalendarEntity
{

	private final Pattern offsetPattern;
	
	public OffsetEntity(String pName, String pGroup, Long pOffset)
	{
		super(new MimeDirProperty(pName, pGroup));
		offsetPattern = Pattern.compile("([+-])(\\d{2})(\\d{2})");
	
		// Example: -19800000 ms gives -0530, with hours 19800000/3600000 = 5 and minutes
		// (19800000/60000) % 60 = 30; seconds are dropped.
		property.setValue(String.format("%s%02d%02d",
				pOffset < 0 ? "-" : "+",
				Math.abs(pOffset / (1000 * 60 * 60)),
				Math.abs((pOffset / (1000 * 60)) % 60)
				));
	}

	public OffsetEntity(MimeDirProperty pProperty)
	{
		super(pProperty);
		offsetPattern = Pattern.compile("([+-])(\\d{2})(\\d{2})");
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

	public final Long getOffset() throws DecodeException, MissingValueException 
	{
		Long offset = null;
		Matcher m = offsetPattern.matcher(property.getValue());
		if (m.find())
		{
			long mult = "-".equals(m.group(1)) ? -1 : 1;
			long hours = Long.parseLong(m.group(2));
			long minutes = Long.parseLong(m.group(3));
			// Example: +0530 gives (30 + 5*60) * 60000 = 19800000 ms; find() also matches inside a
			// longer value, so digits after HHMM are ignored.
			offset = ((minutes + hours * 60) * mult) * 60 * 1000;
		}
		else
		{
			Log.e("org.dmfs.mimedir.icalendar.OffsetEntity", "can not parse offset value \""+property.getValue()+"\"");
		}
		// Returns null when the value does not match; callers that unbox the result must check for
		// it.
		return offset;
	}
}
