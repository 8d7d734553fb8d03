/*
 * Holds an Android Time under a key and pairs only with Timed elements.
 */
package org.dmfs.entities;

import android.text.format.Time;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Timed;

/**
 * A time value of an event or a task, like START or END.
 */
public final class TimePropertyEntity extends PropertyEntity<Time> implements Timed
{
	public TimePropertyEntity(String key, Time value)
	{
		super(key, value);
	}


	public TimePropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	Time valueOf(Element other)
	{
		Time time = ((Timed) other).getTime();
		// Copies the Time so later edits to the source leave this value unchanged.
		return time == null ? null : new Time(time);
	}


	@Override
	boolean isValue(Element other)
	{
		Time time = ((Timed) other).getTime();
		// Compares the UTC instant and the all-day flag instead of Time.equals, so the same moment
		// in two zones still matches.
		return value == null ? time == null : time != null && value.allDay == time.allDay && value.toMillis(false) == time.toMillis(false);
	}


	@Override
	boolean isType(Element other)
	{
		return other instanceof Timed;
	}


	@Override
	public Time getTime()
	{
		return value;
	}
}
