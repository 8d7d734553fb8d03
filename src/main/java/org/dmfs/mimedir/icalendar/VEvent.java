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
 * class representing a VEvent
 * 
 */
public class VEvent extends Component {

	// property definitions of this component
	private final static Map entries = new HashMap();

	static {
		// Register VAlarm
		VAlarm.registerComponent();

		// properties allowed at most once
		addDefinition(new PropertyDefinition(TextEntity.class, "CLASS", 0, 1));
		// Date-valued properties use DateTimeEntity; the other single-valued properties are plain
		// text.
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "GEO", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "LOCATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "PRIORITY", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "STATUS", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "TRANSP", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "UID", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "URL", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTEND", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));
		// properties allowed multiple times
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTACH", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CATEGORIES", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "COMMENT", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CONTACT", 0, -1));
		// EXDATE and RDATE use the list entity, and each may appear any number of times.
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		// UnescapedTextEntity keeps the rule text as given and changes only line breaks. The ';'
		// and ',' separators in a rule therefore stay literal.
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "EXRULE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RSTATUS", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RELATED", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RESOURCES", 0, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));
	}

	/**
	 * Create a new VEvent.
	 * 
	 * @param flags
	 *            The flags to be used for this component.
	 */
	public VEvent(Integer flags) {
		super(flags);
	}

	/**
	 * Create a VEvent from an existing stream.
	 * 
	 * @param reader
	 *            The stream reader to take the data from.
	 * @param flags
	 *            The flags to be used for this component.
	 * @throws IOException
	 *             If a read error occurs.
	 */
	public VEvent(ContentLineReader reader, Integer flags) throws IOException {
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
		// Unknown names throw PropertyException before reflection is attempted.
		PropertyDefinition entry = findEntry(name);

		try {
			// Matching uses the exact runtime class of value, not its supertypes. A null value
			// throws NullPointerException, which is not caught below.
			Constructor constructor = entry.entityClass.getConstructor(
					new Class[] { String.class, String.class, value.getClass() });
			return (VCalendarEntity) constructor.newInstance(new Object[] {
					property, name, value });
		} catch (SecurityException e) {
			e.printStackTrace();
			// The cast is needed because initCause returns Throwable; the reflective failure is
			// kept as the cause.
			throw (PropertyException) new PropertyException("could not instantiate \"" + name
					+ "\"").initCause(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name
					+ "\"").initCause(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name
					+ "\"").initCause(e);
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name
					+ "\"").initCause(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name
					+ "\"").initCause(e);
		} catch (InvocationTargetException e) {
			// The exception thrown by the entity constructor is the cause of e, so it sits two
			// levels below the PropertyException.
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name
					+ "\"").initCause(e);
		}
	}

	// add a property definition to the map
	private static void addDefinition(PropertyDefinition component) {
		// Entries are keyed by name; a repeated name replaces the earlier definition.
		entries.put(component.name, component);
	}

	// register this component
	public static void registerComponent() {
		// The name must match the BEGIN/END tag written below.
		ComponentFactory.register("VEVENT", VEvent.class);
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
	 *             If unknown property would be encountered.
	 */
	protected final Class findComponentClass(String name)
			throws PropertyException {
		// Throws PropertyException for any name without a definition, so a property never maps to
		// a null class.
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
		// BEGIN goes before and END after the inherited lines, so the properties and the nested
		// VALARM blocks stay inside this block.
		output.add("BEGIN:VEVENT");
		super.toLines(output);
		output.add("END:VEVENT");
		return output;
	}

	/**
	 * Write the data of this component to the stream. It will be folded as
	 * necessary.
	 * 
	 * @param out
	 *            The stream to write to.
	 */
	public final void write(FoldingWriter out) {
		out.writeLine("BEGIN:VEVENT");
		super.write(out);
		out.writeLine("END:VEVENT");
	}

	/**
	 * Get the name of this component.
	 */
	public final String getName() {
		// Sub components report an empty name; only VCalendar returns a MIME type.
		return "";
	}
}
