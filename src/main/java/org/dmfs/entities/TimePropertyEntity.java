package org.dmfs.entities;

import android.text.format.Time;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Timed;

/**
 * A time value of an event or a task, like START or END.
 */
public final class TimePropertyEntity extends PropertyEntity implements Timed
{
	public Time value;


	public TimePropertyEntity(String key, Time value)
	{
		super(key);
		this.value = value;
	}


	public TimePropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	public void addChild(Element other)
	{
		Time time = ((Timed) other).getTime();
		value = time == null ? null : new Time(time);
		copied = true;
	}


	@Override
	boolean isValue(Element other)
	{
		Time time = ((Timed) other).getTime();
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
