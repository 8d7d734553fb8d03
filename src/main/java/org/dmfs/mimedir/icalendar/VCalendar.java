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
 * class representing a VCalendar
 * 
 */
public class VCalendar extends Component {

	// property definitions of this component
	private final static Map entries = new HashMap();

	static {
		// PRODID and VERSION have both a minimum and a maximum count of 1, so they must appear
		// exactly once.
		addDefinition(new PropertyDefinition(TextEntity.class, "PRODID", 1, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "VERSION", 1, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "METHOD", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CALSCALE", 0, 1));

		// register the sub components
		VEvent.registerComponent();
		// Sub components are registered when this class is initialized, so the factory knows them
		// before a calendar stream is parsed.
		VTodo.registerComponent();
		VJournal.registerComponent();
		VFreebusy.registerComponent();
		VTimezone.registerComponent();
		VAlarm.registerComponent();
	}

	/**
	 * Create a new VCalendar.
	 * 
	 * @param flags
	 *            The flags to be used for this component.
	 * @throws PropertyException
	 *             If properties could not be created.
	 */
	public VCalendar(Integer flags) throws PropertyException {
		super(flags);

		// set mandatory properties
		addProperty(createEntity("", "VERSION", "2.0"));
		// Only the constructor without a reader adds these. A parsed calendar takes them from the
		// stream.
		addProperty(createEntity("", "PRODID", "-//dmfs.org//mimedir.icalendar//EN"));
	}

	/**
	 * Create a VCalendar from an existing stream.
	 * 
	 * @param reader
	 *            The stream reader to take the data from.
	 * @param flags
	 *            The flags to be used for this component.
	 * @throws IOException
	 *             If a read error occurs.
	 */
	public VCalendar(ContentLineReader reader, Integer flags) throws IOException {
		// No VERSION or PRODID is added here; a stream that lacks them yields a calendar without
		// them.
		super(reader, flags);
	}

	/**
	 * Static method to generate an entity
	 * 
	 * @param property
	 * @param name
	 * @param value
	 * @return an instance of {@link VCalendarEntity}
	 * @throws PropertyException
	 */
	private static VCalendarEntity createEntity(String property, String name, Object value) throws PropertyException {
		PropertyDefinition entry = findEntry(name);

		try {
			// Lookup uses the exact runtime class of value; the Strings passed in the constructor
			// match (String, String, String). A null value throws NullPointerException, which is
			// not caught.
			Constructor constructor = entry.entityClass.getConstructor(new Class[] { String.class, String.class, value.getClass() });
			return (VCalendarEntity) constructor.newInstance(new Object[] { property, name, value });
		}
		catch (SecurityException e) {
			// Every reflective failure ends in the same PropertyException message; the details
			// appear only in the printed stack trace.
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
		catch (InstantiationException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name
					+ "\"");
		}
	}

	// add a property definition to the map
	private static void addDefinition(PropertyDefinition component) {
		// A second definition with the same name replaces the first.
		entries.put(component.name, component);
	}

	// register this component
	public static void registerComponent() {
		ComponentFactory.register("VCALENDAR", VCalendar.class);
	}

	// static methods

	private static PropertyDefinition findEntry(String name) throws PropertyException {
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
	protected final Class findComponentClass(String name) throws PropertyException {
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
		// The END line must come after the inherited lines so the nested content stays inside the
		// calendar block.
		output.add("BEGIN:VCALENDAR");
		super.toLines(output);
		output.add("END:VCALENDAR");
		return output;
	}

	/**
	 * Write the data of this component to the stream. It will be folded as necessary.
	 * 
	 * @param out
	 *            The stream to write to.
	 */
	public final void write(FoldingWriter out) {
		out.writeLine("BEGIN:VCALENDAR");
		super.write(out);
		out.writeLine("END:VCALENDAR");
	}

	/**
	 * Get the MIME type of this component.
	 */
	public final String getName() {
		// Unlike the sub components, the top-level calendar returns its MIME type, including the
		// charset.
		return "text/calendar; charset=utf-8";
	}

	/**
	 * This name is held only in this object and is not one of the registered properties.
	 */
	private String calendarName;

	public final String getCalendarName() {
		return calendarName;
	}

	public final void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}
}
