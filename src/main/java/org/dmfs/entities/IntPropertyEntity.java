/*
 * Wraps an integer under a key and exchanges it with other Leveled elements: valueOf reads their
 * level, isType accepts only Leveled ones, and getLevel returns the stored value.
 */
package org.dmfs.entities;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Leveled;

/**
 * A number value of an event or a task.
 */
public final class IntPropertyEntity extends PropertyEntity<Integer> implements Leveled
{
	public IntPropertyEntity(String key, int value)
	{
		super(key, value);
	}


	public IntPropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	Integer valueOf(Element other)
	{
		return ((Leveled) other).getLevel();
	}


	@Override
	boolean isType(Element other)
	{
		return other instanceof Leveled;
	}


	@Override
	public int getLevel()
	{
		return value;
	}
}
