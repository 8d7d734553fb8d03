package org.dmfs.mimedir.icalendar;

import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.PropertyException;

/**
 * class representing a VTimezone
 * 
 */
public class VTimezone extends Component {

	// property definitions of this component
	private final static Map entries = new HashMap();
	/**
	 * Captures only the first number after BYMONTH=, so "BYMONTH=3,10" yields 3.
	 */
	private static final Pattern monthPattern = Pattern.compile("BYMONTH=(\\d+)");

	static {
		// STANDARD and DAYLIGHT must be registered before any timezone is parsed, so their blocks
		// become sub components.
		Daylight.registerComponent();
		Standard.registerComponent();

		// register the TZID property
		PropertyDefinition tzidDefinition = new PropertyDefinition(TextEntity.class, "TZID", 1, 1);
		// TZID is the only property defined here, and it is required exactly once.
		entries.put(tzidDefinition.name, tzidDefinition);
	}

	/**
	 * Create a new VTimezone.
	 * 
	 * @param flags
	 *            The flags to be used for this component.
	 */
	public VTimezone(Integer flags) {
		super(flags);
	}

	/**
	 * Create a VTimezone from an existing stream.
	 * 
	 * @param reader
	 *            The stream reader to take the data from.
	 * @param flags
	 *            The flags to be used for this component.
	 * @throws IOException
	 *             If a read error occurs.
	 */
	public VTimezone(ContentLineReader reader, Integer flags) throws IOException {
		// The superclass parses everything first; the evaluation below reads the parsed TZID and
		// sub components.
		super(reader, flags);

		try {
			// Stays empty when there is no TZID.
			String timezoneId = "";
			Iterator it = this.getPropertiesNamed("TZID").iterator();
			// Only the first TZID is used.
			while (it.hasNext()) {
				timezoneId = ((TextEntity) (PropertyWrapper) it.next()).getText();
				break;
			}

			Set subComponents = this.getSubComponentsOfType(Standard.class);
			Set subComponents2 = this.getSubComponentsOfType(Daylight.class);

			// Throws NoSuchElementException when there is no STANDARD block; the outer catch logs
			// it, and no timezone is added.
			Standard standard = (Standard) subComponents.iterator().next();

			long offsetStandard = standard.getOffset();
			boolean needsDST = false;
			long offsetDaylight = 0;
			Time startTime = standard.getStart();
			String rrule = standard.getRecurrenceRule();

			// Daylight saving is needed only when a DAYLIGHT block exists and its offset differs
			// from the standard offset.
			if (subComponents2 != null && subComponents2.size() > 0) {
				offsetDaylight = ((Daylight) subComponents2.iterator().next()).getOffset();
				needsDST = offsetStandard != offsetDaylight;
			}

			// The start month is used unless the rule names a BYMONTH.
			int hemisphere = startTime.month;
			if (rrule != null) {
				try {
					Matcher matcher = monthPattern.matcher(rrule);
					if (matcher.find()) {
						// An unparsable number is logged, and the start month is kept.
						hemisphere = Integer.parseInt(matcher.group(1)) - 1;
					}
				}
				catch (Exception e) {
					Log.e("org.dmfs.mimedir.icalendar.VTimezone", "exception during parsing of '" + rrule + "'", e);
					// Can't help...
				}
			}
			// the last argument tells whether standard time starts in the first half of the year
			ICalTimezones.add(timezoneId, offsetStandard, offsetDaylight, needsDST, hemisphere < 6);

			// A length of 9 with ':' at index 6 matches the form GMT+HH:MM. For example,
			// "GMT-05:30" is also added as "GMT-05".
			if (timezoneId.length() == 9 && timezoneId.charAt(6) == ':'
					&& (timezoneId.startsWith("GMT+") || timezoneId.startsWith("GMT-"))) {
				// ids like GMT+02:00 or GMT-02:00 are also registered under their first six characters
				ICalTimezones.add(timezoneId.substring(0, 6), offsetStandard, offsetDaylight, needsDST, hemisphere < 6);
			}
		}
		catch (Exception e) {
			// Any failure is only logged; the component stays parsed, but its timezone may not be
			// registered.
			Log.e("org.dmfs.mimedir.icalendar.VTimezone", "error during Timezone evaluation ", e);
			e.printStackTrace();
		}
	}

	// register this component
	public static void registerComponent() {
		// The registered name must match the BEGIN/END tag written by toLines and write.
		ComponentFactory.register("VTIMEZONE", VTimezone.class);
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
		PropertyDefinition entry = (PropertyDefinition) entries.get(name);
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
		output.add("BEGIN:VTIMEZONE");
		super.toLines(output);
		output.add("END:VTIMEZONE");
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
		out.writeLine("BEGIN:VTIMEZONE");
		super.write(out);
		out.writeLine("END:VTIMEZONE");
	}

	/**
	 * Get the name of this component.
	 */
	public final String getName() {
		return "";
	}
}
