package org.dmfs.entities;

import org.dmfs.g.property.Element;

/**
 * A single value of an event or a task under a key like "org.dmfs.sync.entities.calendar.SyncTextValue:TITLE". The key is the identity of the
 * value, so two values with the same key are compatible and they match if their values are equal.
 */
public abstract class PropertyEntity<T> implements Element
{
	public final String key;

	public T value;

	/**
	 * Set when the value has been copied from another entity and not been written yet.
	 */
	public boolean copied = false;


	PropertyEntity(String key, T value)
	{
		this.key = key;
		this.value = value;
	}


	/**
	 * Copies key and value of the given entity.
	 */
	PropertyEntity(Element other)
	{
		this.key = other.getParameter();
		addChild(other);
	}


	/**
	 * Returns the value of the given entity, which carries the same type of value (see {@link #isType(Element)}).
	 */
	abstract T valueOf(Element other);


	/**
	 * Takes the value of the given entity.
	 */
	@Override
	public final void addChild(Element other)
	{
		value = valueOf(other);
		copied = true;
	}


	/**
	 * Returns whether the given value equals the value of this entity.
	 */
	boolean isValue(Element other)
	{
		T otherValue = valueOf(other);
		return value == null ? otherValue == null : value.equals(otherValue);
	}


	@Override
	public final String getName()
	{
		return key;
	}


	@Override
	public final boolean hasFlag(int flag)
	{
		return flag == 0;
	}


	@Override
	public final boolean matches(Element other)
	{
		return isCompatible(other) && isValue(other);
	}


	@Override
	public final boolean isCompatible(Element other)
	{
		return isType(other) && key.equals(other.getParameter());
	}


	/**
	 * Returns whether the given entity carries the same type of value.
	 */
	abstract boolean isType(Element other);


	@Override
	public final String getGroup()
	{
		return null;
	}


	@Override
	public final String getParameter()
	{
		return key;
	}


	@Override
	public final int getCount()
	{
		return 1;
	}


	@Override
	public final boolean isValid()
	{
		return !copied;
	}
}
