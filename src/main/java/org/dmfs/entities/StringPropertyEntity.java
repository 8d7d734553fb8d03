package org.dmfs.entities;

import android.text.TextUtils;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Tagged;

/**
 * A text value of an event or a task.
 */
public final class StringPropertyEntity extends PropertyEntity implements Tagged
{
	public String value;


	public StringPropertyEntity(String key, String value)
	{
		super(key);
		this.value = value;
	}


	public StringPropertyEntity(Element other)
	{
		super(other);
	}


	@Override
	public void addChild(Element other)
	{
		value = ((Tagged) other).getTag();
		copied = true;
	}


	@Override
	boolean isValue(Element other)
	{
		return TextUtils.equals(value, ((Tagged) other).getTag());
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
