package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.error.PropertyException;

/**
 * class representing a VFreebusy
 * 
 */
public class VFreebusy extends Component {

	// property definitions of this component
	private final static Map entries = new HashMap();

	/**
	 * Create a new VFreebusy.
	 * 
	 * @param flags
	 *            The flags to be used for this component.
	 */
	public VFreebusy(Integer flags) {
		// Creates an empty component with no properties.
		super(flags);
	}

	/**
	 * Create a VFreebusy from an existing stream.
	 * 
	 * @param reader
	 *            The stream reader to take the data from.
	 * @param flags
	 *            The flags to be used for this component.
	 * @throws IOException
	 *             If a read error occurs.
	 */
	public VFreebusy(ContentLineReader reader, Integer flags)
			throws IOException {
		// All parsing happens in the superclass constructor.
		super(reader, flags);
	}

	// register this component
	public static void registerComponent() {
		// The registered name must match the BEGIN/END tag written by toLines and write.
		ComponentFactory.register("VFREEBUSY", VFreebusy.class);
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
		// Lookup is direct on the map; there is no separate findEntry helper in this class.
		PropertyDefinition entry = (PropertyDefinition) entries.get(name);
		
		// A name without a definition throws instead of returning null.
		if (entry == null) {
			throw new PropertyException("\"" + name
					+ "\" not applicable for current profile");
		}
		return entry.entityClass;
	}

	/**
	 * Append the lines of this component to the given list.
	 * 
	 * @param output
	 *            Where to append the strings to.
	 * @return <code>output</code> to enable call chaining.
	 */
	public final ArrayList toLines(ArrayList output) {
		// BEGIN goes before and END after the inherited lines, so everything stays nested in this
		// block.
		output.add("BEGIN:VFREEBUSY");
		super.toLines(output);
		output.add("END:VFREEBUSY");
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
		out.writeLine("BEGIN:VFREEBUSY");
		super.write(out);
		out.writeLine("END:VFREEBUSY");
	}

	/**
	 * Get the name of this component.
	 */
	public final String getName() {
		// Sub components report an empty name.
		return "";
	}
}
