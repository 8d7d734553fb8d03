package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.error.PropertyException;

/**
 * Represents a VTODO component
 */
public class VTodo extends Component
{
	/**
	 * Keyed by property name, so lookups are case-sensitive and a second definition under the same
	 * name replaces the first.
	 */
	private static final Map definitions = new HashMap();

	/**
	 * Every definition has a minimum count of 0; only EXDATE, RDATE and RRULE are registered with
	 * a maximum of -1 rather than 1.
	 */
	static
	{
		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "LOCATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "STATUS", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "UID", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DUE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "PERCENT-COMPLETE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "PRIORITY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CLASS", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "COMPLETED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));
	}


	/**
	 * Creates a new empty component.
	 * 
	 * @param flags
	 *            Flags to customize the behavior.
	 */
	public VTodo(Integer flags)
	{
		super(flags);
	}


	/**
	 * Create a new component and fetch all lines from a {@link ContentLineReader}.
	 * 
	 * @param reader
	 *            A {@link ContentLineReader} to read the lines from.
	 * @param flags
	 *            Flags to customize the behavior.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public VTodo(ContentLineReader reader, Integer flags) throws IOException
	{
		super(reader, flags);
	}


	/**
	 * Builds the entity class registered for name through its (String, String, value class)
	 * constructor. The constructor is matched against the exact runtime class of value, so a value
	 * whose class only extends the declared parameter type gives NoSuchMethodException. Unknown
	 * names fail in findDefinition, and every reflection failure becomes a PropertyException. A
	 * null value is not caught.
	 */
	public static VCalendarEntity createEntity(String group, String name, Object value) throws PropertyException
	{
		PropertyDefinition definition = findDefinition(name);
		try
		{
			// a very simple "dependency injection"
			return (VCalendarEntity) definition.entityClass.getConstructor(new Class[] { String.class, String.class, value.getClass() })
				.newInstance(new Object[] { group, name, value });
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
	}


	/**
	 * Adds a property definition the static data structure.
	 * 
	 * @param def
	 *            The PropertyDefinition to add.
	 */
	private static void addDefinition(PropertyDefinition def)
	{
		definitions.put(def.name, def);
	}


	/**
	 * Registers the VTODO component with the ComponentFactory.
	 */
	public static void registerComponent()
	{
		// Registers under "VTODO", the same name used in the BEGIN and END lines.
		ComponentFactory.register("VTODO", VTodo.class);
	}


	/**
	 * Searches the definition for a property. The definitions describe the properties that are applicable for this component.
	 * 
	 * @param name
	 *            Name of the property to find.
	 * @return The PropertyDefinition of the property.
	 * @throws PropertyException
	 *             if no property definition can be found.
	 */
	private static PropertyDefinition findDefinition(String name) throws PropertyException
	{
		// Returns null for a name with no definition, which is turned into a PropertyException
		// below.
		PropertyDefinition result = (PropertyDefinition) definitions.get(name);

		if (result == null)
		{
			throw new PropertyException("\"" + name + "\" not applicable for current profile");
		}

		return result;
	}


	/**
	 * Returns the entity class of the property with the given name.
	 */
	@Override
	protected final Class findComponentClass(String type) throws PropertyException
	{
		// The argument is a property name, and the result is the class registered under it in the
		// definition map.
		return findDefinition(type).entityClass;
	}


	/**
	 * Overridden <code>toLines</code> that takes care of the BEGIN and END lines.
	 * 
	 * @return the given list with the lines added.
	 */
	@Override
	public final ArrayList toLines(ArrayList lines)
	{
		// The order is fixed: BEGIN, the lines added by the superclass, then END. The list passed
		// in is filled in place and returned.
		lines.add("BEGIN:VTODO");
		super.toLines(lines);
		lines.add("END:VTODO");

		return lines;
	}


	/**
	 * Overridden <code>write</code> that takes care of the BEGIN and END lines.
	 */
	@Override
	public final void write(FoldingWriter writer)
	{
		// Uses the same BEGIN, body, END order as toLines, so both outputs stay alike.
		writer.writeLine("BEGIN:VTODO");
		super.write(writer);
		writer.writeLine("END:VTODO");
	}


	/**
	 * Returns the name of the component, which is empty for this component.
	 * */
	@Override
	public final String getName()
	{
		return "";
	}
}
