/*
 * Represents a STANDARD block of a time zone definition, holding DTSTART, the two offsets and an
 * RRULE, written between BEGIN:STANDARD and END:STANDARD. Like Daylight, it uses its own
 * exact-name registry instead of the base lookup. registerComponent maps the name STANDARD to this
 * class in ComponentFactory. Each getter reads the first property of its name from the inherited
 * name index.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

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

public class Standard extends Component
{

	private final static Map registry = new HashMap();

	static
	{
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETTO", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETFROM", 1, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RRULE", 0, 1));
	}
	
	private static void addDefinition(PropertyDefinition definition)
	{
		registry.put(definition.name, definition);
	}

	public Standard(Integer flags)
	{
		super(flags.intValue());
	}

	public Standard(ContentLineReader pReader, Integer flags) throws IOException
	{
		super(pReader,flags.intValue());
	}

	/**
	 * Register Component implementation <-> name
	 */
	public static void registerComponent()
	{
		ComponentFactory.register("STANDARD", Standard.class);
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
		return "";
	}
	
	@Override
	public final ArrayList toLines(ArrayList pText)
	{
		pText.add("BEGIN:STANDARD");
		super.toLines(pText);
		pText.add("END:STANDARD");
		return pText;
	}

	@Override
	public final void write(FoldingWriter pWriter)
	{
		pWriter.writeLine("BEGIN:STANDARD");
		super.write(pWriter);
		pWriter.writeLine("END:STANDARD");
	}
	
	/**
	 * Uses the first TZOFFSETTO; it throws NoSuchElementException when there is none, and
	 * NullPointerException when the offset does not parse.
	 */
	public final long getOffset() throws DecodeException, MissingValueException 
	{
		List li = getPropertiesNamed("TZOFFSETTO");
		Iterator i = li.iterator();
		return ((OffsetEntity) i.next()).getOffset().longValue();
	}

	/**
	 * Returns the first DTSTART, parsed by DateTimeEntity.getTime; it throws
	 * NoSuchElementException when there is none.
	 */
	public final Time getStart() throws DecodeException, MissingValueException 
	{
		List li = getPropertiesNamed("DTSTART");
		Iterator i = li.iterator();
		return ((DateTimeEntity) i.next()).getTime();
	}

	
	public final String getRecurrenceRule() throws DecodeException, MissingValueException 
	{
		List li = getPropertiesNamed("RRULE");
		// getPropertiesNamed never returns null, so the size check alone handles a missing RRULE;
		// the result is unescaped text.
		if (li != null && li.size() > 0)
		{
			Iterator i = li.iterator();
			return ((TextEntity) i.next()).getText();
		}
		return null;
	}

}
