/*
 * Wraps a date-time property and converts between its text value and an android Time. When built
 * from a Time, it writes the value in RFC 2445 form at once, adding VALUE=DATE for all-day times
 * and TZID for zoned times that are not UTC. When built from a parsed property, it defers
 * conversion: getTime parses the value on its first call and caches the result in time.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.TimeZone;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.DecodeException;

public class DateTimeEntity extends VCalendarEntity
{

	private Time time;
	/**
	 * Whether the time is floating, i.e. doesn't have a timezone.
	 */
	private boolean floating = false;


	public DateTimeEntity(String pName, String pGroup, Time pTime)
	{
		super(new MimeDirProperty(pName, pGroup));
		time = pTime;

		try
		{
			applyTime(pTime);
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
	}


	public DateTimeEntity(String pName, String pGroup, WideRangeTime pTime)
	{
		super(new MimeDirProperty(pName, pGroup));
		time = pTime;

		try
		{
			applyTime(pTime);
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
	}


	public DateTimeEntity(MimeDirProperty pProperty)
	{
		super(pProperty);
	}


	private void applyTime(Time pTime) throws ValueException
	{
		time = pTime;
		property.setValue(pTime.format2445());

		if (pTime.allDay)
		{
			try
			{
				property.setParameter("VALUE", "DATE");
			}
			catch (ValueException e)
			{
				e.printStackTrace();
			}
		}

		// floating is still false in the Time constructors. A UTC time gets no TZID, and an
		// all-day or zone-less time has any existing TZID removed.
		if (pTime.timezone != null && !pTime.allDay && !floating)
		{
			if (!Time.TIMEZONE_UTC.equals(pTime.timezone))
			{
				property.setParameter("TZID", pTime.timezone);
			}

		}
		else
		{
			property.removeParameter("TZID");
		}
	}


	public final Time getTime() throws DecodeException, MissingValueException 
	{
		if (time == null)
		{
			String tmpVal, timezoneId;

			timezoneId = TimeZone.getDefault().getID();

			// TZID is ignored for date values; without it the time is marked floating and parsed
			// in the device's default zone.
			if (property.hasParameter("TZID") && !property.hasParameterValue("VALUE", "DATE"))
			{
				tmpVal = property.getParameter("TZID");
				timezoneId = ICalTimezones.toTimezoneId(tmpVal);
			}
			else
			{
				floating = true;
			}
			time = new WideRangeTime(timezoneId);
			tmpVal = property.getValue();
			// Dashes are removed so an extended date such as 2011-05-16 parses as 20110516.
			if (tmpVal.contains("-"))
			{
				tmpVal = tmpVal.replace("-", "");
			}
			/*
			 * some iCALENDER exports seem to prepend invalid offset values, we just ignore them.
			 */
			time.parse(tmpVal.startsWith("00:") || tmpVal.startsWith("30:") ? tmpVal.substring(3) : tmpVal);

			// All-day results are relabelled as UTC without changing their date fields.
			if (time.allDay && !time.timezone.equals(Time.TIMEZONE_UTC))
			{
				time.timezone = Time.TIMEZONE_UTC;
			}
		}

		return time;
	}

}
