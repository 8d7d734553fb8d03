/*
 * Holds a String under a key and pairs only with Tagged elements, whose getTag() gives the value
 * to copy or compare with equals.
 */
package org.dmfs.entities;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Tagged;

/**
 * A text value of an event or a task.
 */
public final class StringPropertyEntity extends PropertyEntity<String> implements Tagged
{
	public StringPropertyEntity(String key, String value)
	{
		super(key, value);
	}


	public StringPropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	String valueOf(Element other)
	{
		return ((Tagged) other).getTag();
	}


	@Override
	boolean isType(Element other)
	{
		return other instanceof Tagged;
	}


	@Override
	public String getTag()
	{
		return value;
	}
}
