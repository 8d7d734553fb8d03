/*
 * Represents a DAYLIGHT block of a time zone definition: a component that accepts only DTSTART and
 * the two offset properties and is written between BEGIN:DAYLIGHT and END:DAYLIGHT. Its own
 * registry replaces the base lookup, so any other property name is rejected, or kept as a generic
 * wrapper under flag 16. registerComponent maps the name DAYLIGHT to this class in
 * ComponentFactory.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public class Daylight extends Component
{

	/**
	 * Maps a property name to its definition; keys are matched exactly, so parsed names must be
	 * upper case like the definitions.
	 */
	private final static Map registry = new HashMap();

	static
	{
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETTO", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETFROM", 1, 1));
	}

	private static void addDefinition(PropertyDefinition definition)
	{
		registry.put(definition.name, definition);
	}


	public Daylight(Integer flags)
	{
		super(flags.intValue());
	}

	public Daylight(ContentLineReader pReader, Integer flags) throws IOException
	{
		super(pReader, flags.intValue());
	}

	/**
	 * Register Component implementation <-> name
	 */
	public static void registerComponent()
	{
		ComponentFactory.register("DAYLIGHT", Daylight.class);
	}

	
	@Override
	protected final Class findComponentClass(String name) throws PropertyException
	{
		PropertyDefinition definition = (PropertyDefinition) registry.get(name);

		if (definition == null)
		{
			throw new PropertyException("\"" + name + "\" not applicable for current profile");
		}

		return definition.entityClass;
	}

	@Override
	public final String getName()
	{
		// Returns an empty string; the block name is written by toLines and write instead.
		return "";
	}
	
	@Override
	public final ArrayList toLines(ArrayList pText)
	{
		pText.add("BEGIN:DAYLIGHT");
		super.toLines(pText);
		pText.add("END:DAYLIGHT");
		return pText;
	}

	@Override
	public final void write(FoldingWriter pWriter)
	{

		pWriter.writeLine("BEGIN:DAYLIGHT");
		super.write(pWriter);
		pWriter.writeLine("END:DAYLIGHT");

	}
	
	/**
	 * Uses the first TZOFFSETTO. It throws NoSuchElementException when there is none, and
	 * NullPointerException when its value does not parse, because getOffset then returns null.
	 */
	public final long getOffset() throws DecodeException, MissingValueException 
	{
		List li = getPropertiesNamed("TZOFFSETTO");
		Iterator i = li.iterator();
		return ((OffsetEntity) i.next()).getOffset().longValue();
	}

}
