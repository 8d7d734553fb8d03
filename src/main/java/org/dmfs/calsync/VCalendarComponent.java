package org.dmfs.calsync;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.entities.IntPropertyEntity;
import org.dmfs.entities.ListPropertyEntity;
import org.dmfs.entities.RawValue;
import org.dmfs.entities.StringPropertyEntity;
import org.dmfs.entities.TimePropertyEntity;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.util.DecodeException;

public abstract class VCalendarComponent implements Element, SyncEntityContainer
{
	/**
	 * Filled by the add helpers; entries with the same name are all kept.
	 */
	final List<Element> properties = new ArrayList<Element>();
	/**
	 * Read by VCalendarAdapter after loading to set the calendar-wide uid.
	 */
	public String uid;
	/**
	 * Read on the conflict component to decide whether pending siblings get fixRecurrenceId.
	 */
	public boolean conflicting;

	/**
	 * Used at commit to look up a VTIMEZONE definition; a null or empty id skips the lookup.
	 */
	abstract public String getTimezoneId();


	@Override
	public boolean supportsFlags(int flags)
	{
		return false;
	}


	/**
	 * Reports no change by default; VCalendarAdapter ORs this into its changed flag before calling
	 * writeChanges.
	 */
	@Override
	public boolean commitChanges() throws InstantiationException, ComponentException, PropertyException,
			ValueException
	{
		return false;
	}

	abstract public void writeChanges();

	/**
	 * A component that is not pending becomes the container's conflictComponent.
	 */
	public abstract boolean isPending();

	abstract public void setUid(String uid) throws PropertyException;


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public Element addEntity(Element entity) throws IOException
	{
		return null;
	}


	@Override
	public Element findEntity(Element entity)
	{
		return null;
	}


	@Override
	public void removeEntity(Element entity)
	{

	}


	@Override
	public void setProperty(String property, String value)
	{

	}


	@Override
	public Element[] getEntities() throws SyncDataException, DecodeException, MissingValueException
	{
		return null;
	}


	@Override
	public void preload(List entities)
	{

	}


	@Override
	public String getSyncId()
	{
		return null;
	}


	public final void addTextProperty(String name, String value)
	{
		this.properties.add(new StringPropertyEntity(name, value));
	}


	public final void addBooleanProperty(String name, boolean value)
	{
		this.properties.add(new RawValue(name, value));
	}


	public final void addIntProperty(String name, int value)
	{
		this.properties.add(new IntPropertyEntity(name, value));
	}


	public final void addListProperty(String name, List values)
	{
		this.properties.add(new ListPropertyEntity(name, values));
	}


	public final void addTimeProperty(String name, Time value)
	{
		this.properties.add(new TimePropertyEntity(name, value));
	}
}
