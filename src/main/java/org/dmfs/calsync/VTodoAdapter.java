/*
 * Adapts one iCalendar VTODO inside its VCALENDAR to a flat list of typed sync entities, in both
 * directions. Reading goes through parseProperties, which runs at most once, on the first call to
 * getEntities, isReadOnly, getParameter or getSyncId, and turns the VTODO's properties into
 * entities in the inherited properties list. Writing goes through addChild and addEntity, which
 * wrap incoming elements. commitChanges then strips the managed iCalendar properties, rebuilds
 * them from that list and bumps DTSTAMP and SEQUENCE. The status field, returned by getCount,
 * decides which of these steps run, and a RECURRENCE-ID turns the adapter into an exception
 * instance whose identifier carries an "@" suffix.
 */
package org.dmfs.calsync;

import android.text.TextUtils;
import android.text.format.Time;

import external.android.provider.TaskContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.entities.IntPropertyEntity;
import org.dmfs.entities.ListPropertyEntity;
import org.dmfs.entities.RawValue;
import org.dmfs.entities.StringPropertyEntity;
import org.dmfs.entities.TimePropertyEntity;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Authored;
import org.dmfs.g.property.types.Flagged;
import org.dmfs.g.property.types.Leveled;
import org.dmfs.g.property.types.Listed;
import org.dmfs.g.property.types.Tagged;
import org.dmfs.g.property.types.Timed;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

/**
 * Holds all state for a single VTODO: the component and its calendar, the sync id and etag, the
 * parse and change flags, and the entity list it shares with its superclass.
 */
public final class VTodoAdapter extends org.dmfs.calsync.VCalendarComponent implements Authored
{
	/**
	 * Captures whatever follows a case-insensitive "mailto:" prefix, so "MAILTO:name" yields
	 * "name"; used to strip the scheme from ORGANIZER values.
	 */
	private final static Pattern	mailtoPattern								= Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
	/**
	 * Matches a BYMONTHDAY value of 32 to 39, 40 to 99 or three or more digits, in any letter
	 * case, but only when it follows a semicolon; an RRULE that matches is dropped during parsing.
	 */
	private final static Pattern	byMonthDayPattern							= Pattern
																						.compile(";[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=3[2-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[4-9][0-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[0-9]{3,}");
	/**
	 * Finds a key with an empty value, either "=" followed by ";" or "=" at the end, so
	 * "FREQ=DAILY;COUNT=" is matched and that rule is discarded.
	 */
	private final static Pattern	emptyValuePattern							= Pattern.compile("=;|=$");
	/**
	 * Matches a COUNT made only of zeros, either followed by a semicolon or preceded by one at the
	 * end of the rule; for "FREQ=DAILY;COUNT=0" it matches ";COUNT=0".
	 */
	private final static Pattern	zeroCountPattern							= Pattern.compile("[Cc][Oo][Uu][Nn][Tt]=0+;|;[Cc][Oo][Uu][Nn][Tt]=0+$");
	/**
	 * Requires "FREQ=" followed by the first letter of one of the RRULE frequencies (secondly
	 * through yearly), in any case; rules without it are dropped.
	 */
	private final static Pattern	freqPattern									= Pattern.compile("[Ff][Rr][Ee][Qq]=[SMHDWYsmhdwy]");

	/**
	 * Set by parseProperties from the first DTSTART or DUE in property order, and overwritten with
	 * the zone of DUE when a date-only start is given a time.
	 */
	public String					timezone;

	/**
	 * Set before the property loop starts, so a parse that throws part way is never retried and
	 * keeps the entities added up to that point.
	 */
	private boolean					parsed										= false;

	private final List				pendingEntities								= new ArrayList();

	/**
	 * Returned by getCount. Status 6 skips parsing and makes commitChanges return true, commitChanges is skipped
	 * for 4, and writeChanges sets 1.
	 */
	private int						status										= 5;
	private Authored				syncClassRef								= null;

	/** the enclosing VCALENDAR */
	private VCalendar				calendar									= null;

	/** the wrapped VTODO component */
	private VTodo					todo										= null;

	/** the sync id for this entity */
	private String					syncId										= null;

	/** the current etag */
	private String					etag										= null;

	/** true if the item is marked for deletion */
	private boolean					deleting									= false;
	/**
	 * Raised by addEntity, addChild, removeEntity, markForDeletion and the creating constructor;
	 * commitChanges also raises it from the entities' copied flags and clears it before returning.
	 * isValid and writeChanges read it.
	 */
	private boolean					dirty										= false;

	/**
	 * The organizer parsed from ORGANIZER: the EMAIL parameter wins over the text value, and any
	 * mailto prefix is removed.
	 */
	public String					organizer									= null;

	/** holds the RECURRENCE-ID field for instances of recurring events */
	private Time					recurrenceId								= null;

	/**
	 * When true, commitChanges switches the START time to UTC in place before it writes DTSTART.
	 */
	private boolean					switchToUtc									= false;

	/** a parse error swallowed by isReadOnly, raised again by getEntities */
	private SyncDataException		parseError									= null;

	/**
	 * Creates a new VTODO in the given calendar and fills it from the given sync class.
	 * 
	 * @param wrapper
	 * @param calendar
	 * @throws IOException
	 *             if the sync class is not compatible
	 */
	public VTodoAdapter(Element wrapper, VCalendar calendar) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException,
		PropertyException, MissingValueException
	{
		// The check runs before the calendar is touched, so an incompatible wrapper leaves the
		// calendar unchanged.
		if (!(wrapper instanceof Authored))
		{
			throw new IOException("incompatible syncClass");
		}

		// The sync id is taken from the wrapper's parameter, not from a UID property.
		this.syncId = ((Authored) wrapper).getParameter();
		this.calendar = calendar;
		// In a fresh instance the field is still null, so a new empty VTODO is always created here
		// and the adapter starts out dirty.
		if (this.todo == null)
		{
			this.todo = (VTodo) ComponentFactory.createComponent("VTODO");
			this.dirty = true;
		}
		// The new VTODO joins the calendar at once, before commitChanges has written any
		// properties into it.
		this.calendar.addSubComponent(this.todo);

		// Status 6 is set before addChild so that parseProperties never reads the empty new VTODO
		// back; the entities come only from the wrapper.
		status = 6;
		addChild(wrapper);
		Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "create VEvent from SyncClass status: " + status);
	}

	/**
	 * Create a new VTodoAdapter from the given parameters
	 * 
	 * @param v
	 * @param todo
	 * @param syncId
	 * @param etag
	 * @param status
	 */
	public VTodoAdapter(VCalendar v, VTodo todo, String syncId, String etag, int status)
	{
		// Wraps a VTODO that already exists; nothing is parsed until the first call that needs
		// entities or the recurrence id.
		this.syncId = syncId;
		this.etag = etag;
		this.calendar = v;
		this.todo = todo;
		this.status = status;
		Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "create Vtodo from source: " + syncId + " status: " + status + " etag: " + etag);
	}

	/**
	 * Walks every property of the VTODO once, maps the known ones to entities through the
	 * add*Property helpers and collects the rest in locals. After the loop it reconciles start
	 * with due, emits the collected lists and rules, and always adds a STATUS entity.
	 */
	private void parseProperties() throws SyncDataException, DecodeException, MissingValueException
	{
		// Nothing is parsed for an adapter built from a sync class (status 6), after the VTODO was
		// released by isValid, or a second time.
		if (todo != null && status != 6 && !parsed)
		{
			// When no etag was given, the calendar's name takes its place, so getName and matches
			// compare against that name.
			if (TextUtils.isEmpty(etag))
			{
				etag = calendar.getCalendarName();
			}
			parsed = true;

			// Stays at the default when CLASS has an unknown value; the PRIVACY entity is only
			// added when a CLASS property exists.
			Integer privacy = TaskContract.PRIVACY_DEFAULT;
			// 0 stands for NEEDS-ACTION and is kept when no STATUS property is present.
			int todoStatus = 0;

			Time due = null;
			Time start = null;
			String duration = null;
			Time completed = null;

			// These lists are created only when a matching property appears, so absent properties
			// add no entity.
			List exdates = null;
			List rdates = null;
			List rrules = null;

			Iterator iter = todo.getProperties().iterator();

			while (iter.hasNext())
			{
				PropertyWrapper wrapper = (PropertyWrapper) iter.next();

				if ("DTSTART".equalsIgnoreCase(wrapper.getName()))
				{
					// The Time is read from the DTSTART entity and handed to addTimeProperty
					// before the start/due reconciliation after the loop.
					start = ((DateTimeEntity) wrapper).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
					if (timezone == null)
					{
						timezone = start.timezone;
						addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}
				}
				else if ("DUE".equalsIgnoreCase(wrapper.getName()))
				{
					due = ((DateTimeEntity) wrapper).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
					// keep the first timezone seen
					if (timezone == null)
					{
						timezone = due.timezone;
						addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}
				}
				else if ("DURATION".equalsIgnoreCase(wrapper.getName()))
				{
					// Kept aside and emitted only when a DTSTART was also found.
					duration = new String(((TextEntity) wrapper).getText());
				}
				else if ("CREATED".equalsIgnoreCase(wrapper.getName()))
				{
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", ((DateTimeEntity) wrapper).getTime());
				}
				else if ("COMPLETED".equalsIgnoreCase(wrapper.getName()))
				{
					completed = ((DateTimeEntity) wrapper).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
				}
				else if ("LAST-MODIFIED".equalsIgnoreCase(wrapper.getName()))
				{
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", ((DateTimeEntity) wrapper).getTime());
				}
				else if ("DESCRIPTION".equalsIgnoreCase(wrapper.getName()))
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) wrapper).getText()));
				}
				else if ("UID".equalsIgnoreCase(wrapper.getName()))
				{
					// UID goes into the inherited uid field, not into the entity list.
					uid = new String(((TextEntity) wrapper).getText());
				}
				else if ("EXDATE".equalsIgnoreCase(wrapper.getName()))
				{
					if (exdates == null)
					{
						exdates = new ArrayList();
					}
					// Times from all EXDATE lines are merged into one list, which becomes a single
					// entity.
					exdates.addAll(((DateTimeListEntity) wrapper).getTimes());
				}
				else if ("RECURRENCE-ID".equalsIgnoreCase(wrapper.getName()))
				{
					// Any RECURRENCE-ID makes isReadOnly true and adds "@" plus its milliseconds
					// to the sync id.
					recurrenceId = ((DateTimeEntity) wrapper).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				}
				else if ("SUMMARY".equalsIgnoreCase(wrapper.getName()))
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) wrapper).getText()));
				}
				else if ("RRULE".equalsIgnoreCase(wrapper.getName()))
				{
					// strip spaces and negative COUNT values
					String add_rule = new String(((UnescapedTextEntity) wrapper).getUnescapedText().replaceAll(" ", "")
						.replaceFirst("\\b[Cc][Oo][Uu][Nn][Tt]=-\\d+", ""));
					// some ICSs have ;; in it
					if (add_rule.contains(";;"))
					{
						// Removing a negative COUNT can leave a double semicolon:
						// "FREQ=DAILY;COUNT=-5;INTERVAL=2" becomes "FREQ=DAILY;;INTERVAL=2" and
						// then "FREQ=DAILY;INTERVAL=2".
						Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "old rule: " + add_rule);
						add_rule = add_rule.replaceAll(";;+", ";");
						Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "new rule: " + add_rule);

					}
					// some ICS have an "RRULE:" prefix in the value
					if (add_rule.startsWith("RRULE:"))
					{
						// The prefix check is case-sensitive, and substring(6) drops exactly
						// "RRULE:".
						add_rule = add_rule.substring(6);

					}
					// A rule is kept only when it is longer than five characters, has a FREQ, has
					// no "#", has no out-of-range BYMONTHDAY and has no empty value; any other
					// rule is silently dropped. For example, "FREQ=WEEKLY;BYMONTHDAY=40" is
					// dropped.
					if (add_rule.length() > 5 && freqPattern.matcher(add_rule).find() && !add_rule.contains("#")
						&& !byMonthDayPattern.matcher(add_rule).find()
						&& !emptyValuePattern.matcher(add_rule).find())
					{
						Matcher matcher;
						// A zero COUNT aborts the parse when SyncAdapter.reportBrokenEvents is
						// set; otherwise the first match is cut out, so "COUNT=0;FREQ=DAILY"
						// becomes "FREQ=DAILY".
						if ((matcher = zeroCountPattern.matcher(add_rule)).find())
						{
							if (SyncAdapter.reportBrokenEvents)
							{
								throw new SyncDataException("invalid RRULE '" + add_rule + "' in '" + syncId + "'");
							}
							else
							{
								Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "removing zero count in '" + add_rule + "'");
								add_rule = matcher.replaceFirst("");
								Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "fixed RRULE '" + add_rule + "'");
							}

						}

						if (rrules == null)
						{
							rrules = new ArrayList();
						}
						rrules.add(add_rule);
					}
				}
				else if ("RDATE".equalsIgnoreCase(wrapper.getName()))
				{
					if (rdates == null)
					{
						rdates = new ArrayList();
					}
					rdates.addAll(((DateTimeListEntity) wrapper).getTimes());
				}
				else if ("LOCATION".equalsIgnoreCase(wrapper.getName()))
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) wrapper).getText()));
				}
				else if ("ORGANIZER".equalsIgnoreCase(wrapper.getName()))
				{
					// The text value is taken first and replaced by a non-empty EMAIL parameter;
					// the mailto prefix is then stripped from whichever was chosen.
					organizer = new String(((TextEntity) wrapper).getText());
					String t = ((TextEntity) wrapper).getParameter("EMAIL");
					if (!TextUtils.isEmpty(t))
						organizer = t;
					final Matcher mailToMatcher = mailtoPattern.matcher(organizer);
					if (mailToMatcher.find())
					{
						organizer = mailToMatcher.group(1);
					}

					Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "loaded organizer: " + organizer);

					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
				}
				else if ("CLASS".equalsIgnoreCase(wrapper.getName()))
				{
					// PUBLIC maps to 0, PRIVATE to 1 and CONFIDENTIAL to 2, the same codes that
					// commitChanges maps back.
					if ("PRIVATE".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						privacy = 1;
					}
					else if ("PUBLIC".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						privacy = 0;
					}
					else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						privacy = 2;
					}
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy.intValue());
				}
				else if ("STATUS".equalsIgnoreCase(wrapper.getName()))
				{
					// Only recorded here; the STATUS entity is added after the loop, because
					// COMPLETED can override it.
					if ("IN-PROCESS".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						todoStatus = 1;
					}
					else if ("NEEDS-ACTION".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						todoStatus = 0;
					}
					else if ("CANCELLED".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						todoStatus = 3;
					}
					else if ("COMPLETED".equalsIgnoreCase(((TextEntity) wrapper).getText()))
					{
						todoStatus = 2;
					}
				}
				else if ("PERCENT-COMPLETE".equalsIgnoreCase(wrapper.getName()))
				{
					// Clamped to 0 to 100, so 150 becomes 100 and -5 becomes 0; a value that is
					// not a number throws NumberFormatException out of the parse.
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE",
							Math.max(0, Math.min(100, Integer.parseInt(((TextEntity) wrapper).getText()))));
				}
				else if ("PRIORITY".equalsIgnoreCase(wrapper.getName()))
				{
					// Clamped to 0 to 9, so 12 becomes 9.
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", Math.max(0, Math.min(9, Integer.parseInt(((TextEntity) wrapper).getText()))));
				}
			}

			// make start and due consistent
			if (due != null && start != null)
			{
				// When exactly one of start and due is a date, start is converted so that both
				// have the same kind.
				if (due.allDay != start.allDay)
				{
					// due is a date: turn start into a date in UTC
					if (due.allDay)
					{
						// Start keeps its calendar day, drops the time of day and moves to UTC, to
						// match a date-only due.
						start.set(start.monthDay, start.month, start.year);
						start.timezone = "UTC";
						start.normalize(false);
					}
					// due has a time: give start a time in the time zone of due
					else
					{
						// Start gains a time in due's zone, and the adapter's timezone follows
						// due.
						start.allDay = false;
						start.timezone = due.timezone;
						timezone = due.timezone;
						start.normalize(false);
					}
					Logger.error("org.dmfs.icalendaradapter.VTodoAdapter", "all day flags don't match, fixed dates: due: " + due + " start: " + start);
				}

				// Start is moved back to due so that it never lies after due.
				if (due.before(start))
				{
					start.set(due);
					Logger.error("org.dmfs.icalendaradapter.VTodoAdapter", "due was < dtstart, changed to due: " + due + " start: " + start);
				}
			}

			if (start != null && duration != null)
			{
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);
			}

			if (exdates != null)
			{
				addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
			}

			if (rdates != null)
			{
				addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
			}

			if (rrules != null)
			{
				// Several RRULE lines are joined with "\n" into one text entity; commitChanges
				// splits on "\n" to write them back as separate lines.
				addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", CodecUtils.join("\n", rrules));
			}

			// a completion date in the past marks the task as completed
			Time now = new Time();
			// Compared against the current time in the device's default zone.
			now.setToNow();

			// A COMPLETED time in the past forces status 2, so STATUS:IN-PROCESS with a past
			// COMPLETED still yields 2; without any STATUS property the entity holds 0.
			addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", (completed != null && completed.before(now)) ? 2 : todoStatus);
		}
	}

	@Override
	public final String getName()
	{
		// Returns the etag, or the calendar name once parsing has filled an empty etag.
		return etag;
	}

	@Override
	public final void setUid(String uid) throws PropertyException
	{
		// Once isValid has released the VTODO, this call changes neither the component nor the uid
		// field.
		if (todo != null)
		{
			todo.replaceProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "UID", uid));
			this.uid = uid;
		}
	}

	/**
	 * Group properties are not stored; this method does nothing.
	 */
	@Override
	public final void setProperty(String group, String groupName)
	{

	}

	@Override
	public final void preload(List allGroups)
	{

	}

	/**
	 * Adds all entities of the given sync class.
	 */
	@Override
	public final void addChild(Element wrapper) throws IOException, SyncDataException, DataException, DecodeException, PropertyException, MissingValueException
	{
		// The same check as the constructor; entities are wrapped one by one through addEntity,
		// and any whose type addEntity does not recognise are skipped.
		if (!(wrapper instanceof Authored))
		{
			throw new IOException("incompatible syncclass");
		}
		// Set even when the container holds no entities.
		dirty = true;
		Element[] pa = ((SyncEntityContainer) wrapper).getEntities();

		int i = 0;
		while (i < pa.length)
		{
			addEntity(pa[i]);
			i++;
		}

	}

	@Override
	public final boolean hasFlag(int flag)
	{
		// True only for 0 and 1: flag 1 gives true, while 2 and 3 give false.
		return (flag & 1) == flag;
	}

	@Override
	public final String getTimezoneId()
	{
		// This local shadows the timezone field; the value comes only from the entity list.
		String timezone = null;
		Element entity;
		// all-day entries have no timezone
		for (Iterator iter = properties.iterator(); iter.hasNext();)
		{
			entity = (Element) iter.next();
			// The last TIMEZONE entity wins, but a true IS_ALLDAY raw value ends the loop and the
			// result is null, whatever its position.
			if (entity instanceof StringPropertyEntity)
			{
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(((StringPropertyEntity) entity).key))
				{
					timezone = ((StringPropertyEntity) entity).value;
				}
			}
			else if (entity instanceof RawValue)
			{
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(((RawValue) entity).key) && ((RawValue) entity).value)
				{
					timezone = null;
					break;
				}
			}
		}
		return timezone;
	}

	@Override
	public final boolean supportsFlags(int flags)
	{
		// True for any combination of bits 1 and 4, so 0, 1, 4 and 5 pass while 2 or 3 fail.
		return (flags & 5) == flags;
	}

	/**
	 * SHOULD be symmetric and transitive.
	 */
	@Override
	public final boolean matches(Element wrapper)
	{
		// The other element must report count 1, have the same parameter and carry the same name
		// as this adapter's etag.
		return wrapper.getCount() == 1 && isCompatible(wrapper) && TextUtils.equals(etag, ((Authored) wrapper).getName());

	}

	@Override
	public final boolean commitChanges() throws PropertyException
	{
		// Deletion removes the VTODO from its calendar and clears dirty, so the method then
		// returns true only when status is 6.
		if (deleting)
		{
			if (calendar != null && todo != null)
			{
				calendar.removeSubComponent(todo);
			}
			deleting = false;
			dirty = false;
		}
		else if (status != 4)
		{

			Element entity;
			// An entity whose copied flag is set makes the whole component dirty.
			for (Iterator iter = properties.iterator(); iter.hasNext();)
			{
				entity = (Element) iter.next();
				if (entity instanceof StringPropertyEntity)
				{
					dirty |= ((StringPropertyEntity) entity).copied;
				}
				else if (entity instanceof IntPropertyEntity)
				{
					dirty |= ((IntPropertyEntity) entity).copied;
				}
				else if (entity instanceof RawValue)
				{
					dirty |= ((RawValue) entity).copied;
				}
				else if (entity instanceof TimePropertyEntity)
				{
					dirty |= ((TimePropertyEntity) entity).copied;
				}
			}
			if (dirty)
			{
				Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "committing VEvent " + syncId);
				Time t;
				// Every managed property is removed first and rebuilt from the entities. A
				// property without a matching entity therefore disappears, while UID, SEQUENCE,
				// DTSTAMP, ORGANIZER and other properties survive.
				todo.removePropertiesNamed("SUMMARY");
				todo.removePropertiesNamed("DESCRIPTION");
				todo.removePropertiesNamed("CLASS");

				todo.removePropertiesNamed("DTSTART");
				todo.removePropertiesNamed("DURATION");
				todo.removePropertiesNamed("DUE");
				todo.removePropertiesNamed("LOCATION");
				todo.removePropertiesNamed("RECURRENCE-ID");

				todo.removePropertiesNamed("STATUS");
				todo.removePropertiesNamed("PERCENT-COMPLETE");
				todo.removePropertiesNamed("COMPLETED");
				todo.removePropertiesNamed("CREATED");
				todo.removePropertiesNamed("LAST-MODIFIED");
				todo.removePropertiesNamed("PRIORITY");

				todo.removePropertiesNamed("RRULE");
				todo.removePropertiesNamed("EXDATE");
				todo.removePropertiesNamed("RDATE");

				for (Iterator iter = properties.iterator(); iter.hasNext();)
				{
					Element entity2 = (Element) iter.next();
					String value;
					if (entity2 instanceof StringPropertyEntity)
					{
						final StringPropertyEntity stringEntity = (StringPropertyEntity) entity2;
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(stringEntity.key))
						{
							if (!TextUtils.isEmpty(stringEntity.value))
							{
								// Empty descriptions are skipped, so a cleared description removes
								// the property.
								todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "DESCRIPTION",
									(stringEntity.value == null) ? "" : stringEntity.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(stringEntity.key))
						{
							if (!TextUtils.isEmpty(stringEntity.value))
							{
								todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "SUMMARY", stringEntity.value));
							}
						}
						// the organizer is kept in the field only, it is not written to the VTODO
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(stringEntity.key))
						{
							// The organizer field is updated only with a non-empty value.
							if (!TextUtils.isEmpty(stringEntity.value))
							{
								if (TextUtils.isEmpty(organizer) || !organizer.equals(stringEntity.value))
								{
									organizer = stringEntity.value;
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(stringEntity.key))
						{
							if (!TextUtils.isEmpty(stringEntity.value))
							{
								todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "LOCATION", stringEntity.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(stringEntity.key))
						{
							value = stringEntity.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(stringEntity.key))
						{
							value = stringEntity.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(stringEntity.key))
						{
							if (!TextUtils.isEmpty(stringEntity.value))
							{
								// Upper-cased with Locale.ENGLISH so that the device locale cannot
								// change letters in the keys. Each line of the joined value
								// becomes its own RRULE property.
								String rules[] = stringEntity.value.toUpperCase(Locale.ENGLISH).split("\n");
								int i = 0;
								while (i < rules.length)
								{
									todo.addProperty(VEvent.createEntity("", "RRULE", rules[i]));
									++i;
								}
							}
						}

						// Clearing copied keeps the same entity from making the next commit dirty.
						stringEntity.copied = false;
					}
					else if (entity2 instanceof TimePropertyEntity)
					{
						final TimePropertyEntity timeEntity = (TimePropertyEntity) entity2;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeEntity.key))
						{
							t = timeEntity.value;
							// The switch changes the stored Time object itself, so the entity
							// keeps the UTC value afterwards.
							if (switchToUtc)
							{
								t.switchTimezone("UTC");
							}
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "DTSTART", timeEntity.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(timeEntity.key))
						{
							t = timeEntity.value;
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "DUE", timeEntity.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(timeEntity.key))
						{
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "COMPLETED", timeEntity.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(timeEntity.key))
						{
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "CREATED", timeEntity.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(timeEntity.key))
						{
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "LAST-MODIFIED", timeEntity.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeEntity.key))
						{
							// The recurrence id only updates the field here; it is written below,
							// and only for exception instances.
							recurrenceId = timeEntity.value;
						}
						timeEntity.copied = false;
					}
					else if (entity2 instanceof ListPropertyEntity)
					{
						final ListPropertyEntity listEntity = (ListPropertyEntity) entity2;
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(listEntity.key))
						{
							if ((listEntity.value != null) && (listEntity.value.size() > 0))
							{
								List dates;
								// Each time becomes its own RDATE property holding a one-element
								// list, so three times give three RDATE lines; EXDATE below works
								// the same way.
								for (Iterator dateIter = listEntity.value.iterator(); dateIter.hasNext();)
								{
									dates = new ArrayList();
									dates.add((Time) dateIter.next());
									todo.addProperty(org.dmfs.mimedir.icalendar.VEvent.createEntity("", "RDATE", dates));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(listEntity.key))
						{
							if ((listEntity.value != null) && (listEntity.value.size() > 0))
							{
								List dates;
								for (Iterator dateIter = listEntity.value.iterator(); dateIter.hasNext();)
								{
									dates = new ArrayList();
									dates.add((Time) dateIter.next());
									todo.addProperty(org.dmfs.mimedir.icalendar.VEvent.createEntity("", "EXDATE", dates));
								}
							}
						}
					}
					else if (entity2 instanceof IntPropertyEntity)
					{
						final IntPropertyEntity intEntity = (IntPropertyEntity) entity2;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(intEntity.key))
						{
							String privacy = "";
							// Reverse of the CLASS mapping in parseProperties; any other value
							// writes no CLASS.
							switch (intEntity.value)
							{
								case 0:
									privacy = "PUBLIC";
									break;
								case 1:
									privacy = "PRIVATE";
									break;
								case 2:
									privacy = "CONFIDENTIAL";
									break;
								default:
									break;
							}

							if (!TextUtils.isEmpty(privacy))
							{
								todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "CLASS", privacy));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(intEntity.key))
						{
							int todoStatus = intEntity.value;
							Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "event status is " + todoStatus);
							String status = "";

							// Reverse of the STATUS mapping; values outside 0 to 3 leave the
							// string empty, and no STATUS is written.
							switch (todoStatus)
							{
								case 0:
									status = "NEEDS-ACTION";
									break;
								case 1:
									status = "IN-PROCESS";
									break;
								case 2:
									status = "COMPLETED";
									break;
								case 3:
									status = "CANCELLED";
									break;
							}
							if (!TextUtils.isEmpty(status))
							{
								todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "STATUS", status));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(intEntity.key))
						{
							// Written as a decimal string, unclamped.
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "PERCENT-COMPLETE", Integer.toString(intEntity.value)));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(intEntity.key))
						{
							todo.addProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "PRIORITY", Integer.toString(intEntity.value)));
						}
						intEntity.copied = false;
					}

					else
					{
						Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "!!!!!!!!!!!!!!!!!!!!!!!!!unknown entity type " + entity2.getParameter());
					}
				}

				// update dtstamp
				Time now = new Time("UTC");
				// DTSTAMP is replaced with the current UTC time on every commit that writes.
				now.setToNow();
				todo.replaceProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "DTSTAMP", now));

				// SEQUENCE is raised only when there is a sync id; a missing or unparseable value
				// counts as 0, so SEQUENCE:3 becomes 4 and a missing one becomes 1.
				if (syncId != null)
				{
					// update sequence number
					PropertyWrapper seq = todo.getFirstPropertyNamed("SEQUENCE");
					int sequence = 0;
					if (seq != null)
					{
						try
						{
							sequence = Integer.parseInt(((TextEntity) seq).getText());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							sequence = 0;
						}
					}
					todo.replaceProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "SEQUENCE", Integer.toString(++sequence)));
				}

				// For an exception instance, the recurrence id is converted to UTC in place and
				// written back as RECURRENCE-ID.
				if (isReadOnly())
				{
					if (recurrenceId != null)
					{
						if (!recurrenceId.timezone.equals("UTC"))
						{
							recurrenceId.switchTimezone("UTC");
						}
						todo.replaceProperty(org.dmfs.mimedir.icalendar.VTodo.createEntity("", "RECURRENCE-ID", recurrenceId));
					}
				}
				// After writing, status 6 makes getCount report 6, isValid return false and
				// parseProperties skip.
				status = 6;
			}
		}
		// Reports a change when something was dirty or status is 6, then clears dirty for the next
		// round.
		boolean result = dirty || status == 6;
		dirty = false;
		return result;
	}

	@Override
	public final boolean isCompatible(Element wrapper)
	{
		// Because getParameter adds the recurrence suffix for exception instances, an exception
		// only matches elements carrying the same "@" suffix.
		return wrapper instanceof Authored && TextUtils.equals(getParameter(), wrapper.getParameter());
	}

	@Override
	public final String getGroup()
	{
		return null;
	}

	@Override
	public final Element addEntity(Element entity)
	{
		// Only the first interface that matches, in the order Flagged, Timed, Tagged, Listed,
		// Leveled, chooses the wrapper. An unmatched entity returns null and leaves dirty
		// unchanged.
		Element result = null;

		if (entity instanceof Flagged)
		{
			result = new RawValue(entity);
			properties.add(result);
			dirty = true;
		}
		else if (entity instanceof Timed)
		{
			result = new TimePropertyEntity(entity);
			properties.add(result);
			dirty = true;
		}
		else if (entity instanceof Tagged)
		{
			result = new StringPropertyEntity(entity);
			properties.add(result);
			dirty = true;
		}
		else if (entity instanceof Listed)
		{
			result = new ListPropertyEntity(entity);
			properties.add(result);
			dirty = true;
		}
		else if (entity instanceof Leveled)
		{
			result = new IntPropertyEntity(entity);
			properties.add(result);
			dirty = true;
		}
		return result;
	}

	@Override
	public final String getParameter()
	{
		// An exception instance is identified as "syncId@millis", so sync id "abc" with a
		// recurrence time of 1000 ms gives "abc@1000".
		if (isReadOnly())
		{
			Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "VTODO " + syncId + "@" + recurrenceId.toMillis(false));
			return syncId + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return syncId;
		}
	}

	@Override
	public final Element findEntity(Element tester)
	{
		// Returns the first compatible entity in insertion order, or null.
		for (Iterator iter = properties.iterator(); iter.hasNext();)
		{
			Element entity = (Element) iter.next();
			if (entity.isCompatible(tester))
			{
				return entity;
			}
		}
		return null;
	}

	@Override
	public final int getCount()
	{
		// Returns the status field, which the sync logic reads as a state code.
		return status;
	}

	@Override
	public final void removeEntity(Element entity)
	{
		// Dirty is raised for any non-null argument, even one that was not in the list.
		if (properties.contains(entity))
		{
			properties.remove(entity);
		}
		dirty |= entity != null;
	}

	@Override
	public final boolean isValid()
	{
		// True only when nothing is being deleted or pending, status is not 6 and every entity is
		// valid.
		boolean result = !deleting && !dirty && status != 6;
		for (Iterator iter = properties.iterator(); iter.hasNext();)
		{
			result &= ((Element) iter.next()).isValid();
		}
		if (result)
		{
			// dispose
			todo = null;
			// Dropping both references releases the component once the adapter is done.
			calendar = null;
		}
		return result;
	}

	@Override
	public final Element[] getEntities() throws SyncDataException, DecodeException, MissingValueException
	{
		// isReadOnly may already have run the parse and stored its error; because parsing never
		// repeats, the error stored here is the only way it reaches the caller.
		parseProperties();
		if (parseError != null)
		{
			throw parseError;
		}

		Element[] p = new Element[properties.size()];
		p = properties.toArray(p);
		return p;
	}

	@Override
	public final String getSyncId()
	{
		/**
		 * exception instances are identified by the sync id and the recurrence id
		 */
		if (isReadOnly())
		{
			// Builds the same "syncId@millis" form as getParameter.
			Logger.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "VTodo " + syncId + "@" + recurrenceId.toMillis(false));
			return syncId + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return syncId;
		}
	}

	/**
	 * we consider an Todo instance read-only, if the recurrenceId value is set.
	 */
	@Override
	public final boolean isReadOnly()
	{
		// Calling this triggers parsing. Its exceptions are swallowed, and a SyncDataException is
		// kept for getEntities.
		try
		{
			parseProperties();
		}
		catch (Exception e)
		{
			if (e instanceof SyncDataException)
			{
				parseError = (SyncDataException) e;
			}
			e.printStackTrace();
		}

		return recurrenceId != null;
	}

	@Override
	public final boolean isPending()
	{
		// Exception instances, the ones with a recurrence id, are reported as pending.
		return isReadOnly();
	}

	public final void markForDeletion()
	{
		// Deletion takes effect at the next commitChanges, which removes the VTODO from the
		// calendar.
		deleting = true;
		dirty = true;
	}

	@Override
	public final void writeChanges()
	{
		// Status becomes 1 only when no change is pending; otherwise it is left unchanged.
		if (!dirty)
			status = 1;
	}

	@Override
	public final String getAuthor()
	{
		// Returns the bare sync id, without the recurrence suffix that getSyncId adds.
		return syncId;
	}

}
