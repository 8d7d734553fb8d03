package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.lang.reflect.Constructor;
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
 * class representing a VAlarm
 * 
 */
public class VAlarm extends Component {

	// property definitions of this component
	private final static Map entries = new HashMap();

	static {
		// Each definition gives the entity class, the property name, and the minimum and maximum
		// count; a maximum of -1 means any number.
		addDefinition(new PropertyDefinition(TextEntity.class, "ACTION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "TRIGGER", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "REPEAT", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTACH", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "X-WR-ALARMUID", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "X-APPLE-DEFAULT-ALARM", 0, 1));
	}

	/**
	 * Create a new VAlarm.
	 * 
	 * @param flags
	 *            The flags to be used for this component.
	 */
	public VAlarm(Integer flags) {
		super(flags);
	}

	/**
	 * Create a VAlarm from an existing stream.
	 * 
	 * @param reader
	 *            The stream reader to take the data from.
	 * @param flags
	 *            The flags to be used for this component.
	 * @throws IOException
	 *             If a read error occurs.
	 */
	public VAlarm(ContentLineReader reader, Integer flags) throws IOException {
		super(reader, flags);
	}

	/**
	 * Public static method to generate an entity
	 * 
	 * @param property
	 * @param name
	 * @param value
	 * @return an instance of {@link VCalendarEntity}
	 * @throws PropertyException
	 */
	public static VCalendarEntity createEntity(String property, String name,
			Object value) throws PropertyException {
		// Unknown names throw PropertyException here, before any reflection is attempted.
		PropertyDefinition entry = findEntry(name);

		try {
			// The constructor is looked up by the exact runtime class of value, so a String value
			// needs a (String, String, String) constructor. A null value throws
			// NullPointerException, which none of the catches handle.
			Constructor constructor = entry.entityClass.getConstructor(
					new Class[] { String.class, String.class, value.getClass() });
			return (VCalendarEntity) constructor.newInstance(new Object[] {
					property, name, value });
		} catch (SecurityException e) {
			e.printStackTrace();
			// Every reflective failure ends in the same PropertyException message; the details
			// only go to the printed stack trace.
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		} catch (InvocationTargetException e) {
			// Raised when the entity constructor itself threw.
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
	}

	// add a property definition to the map
	private static void addDefinition(PropertyDefinition component) {
		// Entries are keyed by name, so a later definition with the same name replaces the earlier
		// one.
		entries.put(component.name, component);
	}

	// register this component
	public static void registerComponent() {
		// The name must match the BEGIN/END tag written by toLines and write.
		ComponentFactory.register("VALARM", VAlarm.class);
	}

	// static methods

	private static PropertyDefinition findEntry(String name)
			throws PropertyException {
		PropertyDefinition entry = (PropertyDefinition) entries.get(name);
		if (entry == null) {
			throw new PropertyException("\"" + name
					+ "\" not applicable for current profile");
		}
		return entry;
	}

	// instance methods

	/**
	 * Local helper to support property wrappers
	 * 
	 * @param name
	 *            The name of the property to create
	 * @return The class of the appropriate property type.
	 * @throws PropertyException
	 *             If unknown property encountered.
	 */
	protected final Class findComponentClass(String name)
			throws PropertyException {
		return findEntry(name).entityClass;
	}

	/**
	 * Append the lines of this component to the given list.
	 * 
	 * @param output
	 *            Where to append the strings to.
	 * @return <code>output</code> to enable call chaining.
	 */
	public final ArrayList toLines(ArrayList output) {
		// BEGIN goes before and END after the inherited lines, so the properties and sub
		// components are nested inside this block.
		output.add("BEGIN:VALARM");
		super.toLines(output);
		output.add("END:VALARM");
		return output;
	}

	/**
	 * Write the data of this component to the stream. It will be folded as necessary.
	 * 
	 * @param out
	 *            The stream to write to.
	 */
	public final void write(FoldingWriter out) {
		out.writeLine("BEGIN:VALARM");
		super.write(out);
		out.writeLine("END:VALARM");
	}

	/**
	 * Get the name of this component.
	 */
	public final String getName() {
		// Only VCalendar reports a MIME type; sub components return an empty string.
		return "";
	}
}
