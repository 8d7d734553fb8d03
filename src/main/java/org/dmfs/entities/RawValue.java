/*
 * Holds a Boolean under a key and pairs only with Flagged elements, whose isAllDay() gives the
 * value to copy or compare.
 */
package org.dmfs.entities;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Flagged;

/**
 * A boolean value of an event or a task, like IS_ALLDAY.
 */
public final class RawValue extends PropertyEntity<Boolean> implements Flagged
{
	public RawValue(String key, boolean value)
	{
		super(key, value);
	}


	public RawValue(Element other)
	{
		super(other);
	}


	@Override
	Boolean valueOf(Element other)
	{
		// The cast relies on callers checking isType first.
		return ((Flagged) other).isAllDay();
	}


	@Override
	boolean isType(Element other)
	{
		return other instanceof Flagged;
	}


	@Override
	public boolean isAllDay()
	{
		return value;
	}
}
