package org.dmfs.entities;

import android.text.format.Time;

import java.util.List;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Listed;

/**
 * A list value of an event or a task, like the EXDATE or RDATE times.
 */
public final class ListPropertyEntity extends PropertyEntity<List> implements Listed
{
	public ListPropertyEntity(String key, List value)
	{
		super(key, value);
	}


	public ListPropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	List valueOf(Element other)
	{
		return ((Listed) other).getItems();
	}


	@Override
	boolean isValue(Element other)
	{
		// a missing list equals an empty one, times are compared by their instant
		List items = valueOf(other);
		int size = value == null ? 0 : value.size();
		if (size != (items == null ? 0 : items.size()))
		{
			return false;
		}
		for (int i = 0; i < size; i++)
		{
			Object a = value.get(i);
			Object b = items.get(i);
			if (a instanceof Time && b instanceof Time ? ((Time) a).toMillis(false) != ((Time) b).toMillis(false) : !a.equals(b))
			{
				return false;
			}
		}
		return true;
	}


	@Override
	boolean isType(Element other)
	{
		return other instanceof Listed;
	}


	@Override
	public List getItems()
	{
		return value;
	}
}
