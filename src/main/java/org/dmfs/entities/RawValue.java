package org.dmfs.entities;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Flagged;

/**
 * A boolean value of an event or a task, like IS_ALLDAY.
 */
public final class RawValue extends PropertyEntity implements Flagged
{
	public boolean value;


	public RawValue(String key, boolean value)
	{
		super(key);
		this.value = value;
	}


	public RawValue(Element other)
	{
		super(other);
	}


	@Override
	public void addChild(Element other)
	{
		value = ((Flagged) other).isAllDay();
		copied = true;
	}


	@Override
	boolean isValue(Element other)
	{
		return value == ((Flagged) other).isAllDay();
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
