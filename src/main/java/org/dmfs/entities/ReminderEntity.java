/*
 * Keeps a reminder as a method and a minute offset, copied from a Prioritized element whose
 * priority is the method and whose order is the minutes. No key is stored; the key is built from
 * both fields, so compatible reminders share method and minutes.
 */
package org.dmfs.entities;

import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Prioritized;

/**
 * A reminder of a local event: the minutes before the start and the method (1 alert, 2 e-mail, as in the calendar provider).
 */
public final class ReminderEntity implements Prioritized
{
	int minutes;
	int method;


	ReminderEntity(int minutes, int method)
	{
		this.minutes = minutes;
		this.method = method;
	}


	ReminderEntity(Element other)
	{
		// The fields stay unset until addChild fills them from the given element.
		addChild(other);
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public void addChild(Element other)
	{
		method = ((Prioritized) other).getPriority();
		minutes = ((Prioritized) other).getOrder();
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return flag == 0;
	}


	@Override
	public boolean matches(Element other)
	{
		return isCompatible(other) && ((Prioritized) other).getPriority() == method;
	}


	@Override
	public boolean isCompatible(Element other)
	{
		return other instanceof Prioritized && getParameter().equals(other.getParameter());
	}


	@Override
	public String getGroup()
	{
		return null;
	}


	@Override
	public String getParameter()
	{
		// For example, method 1 and 15 minutes give a key ending in "1x15".
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + method + "x" + minutes;
	}


	@Override
	public int getCount()
	{
		return 1;
	}


	@Override
	public boolean isValid()
	{
		return true;
	}


	@Override
	public int getPriority()
	{
		return method;
	}


	@Override
	public int getOrder()
	{
		return minutes;
	}
}
