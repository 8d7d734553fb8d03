package org.dmfs.entities;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Leveled;

/**
 * A number value of an event or a task.
 */
public final class IntPropertyEntity extends PropertyEntity implements Leveled
{
	public int value;


	public IntPropertyEntity(String key, int value)
	{
		super(key);
		this.value = value;
	}


	public IntPropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	public void addChild(Element other)
	{
		value = ((Leveled) other).getLevel();
		copied = true;
	}


	@Override
	boolean isValue(Element other)
	{
		return value == ((Leveled) other).getLevel();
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
