/*
 * Adapts one iCalendar VEVENT inside a VCalendar to the sync framework's keyed entity model, in
 * both directions. Reading is lazy: getEntities() and isOptional() call loadFromEvent(), which
 * turns the event's properties, attendees and alarms into entities in properties. The sync side
 * changes those entities through addEntity(), addChild(), removeEntity() and markDeleted().
 * commitChanges() then strips the editable properties from the VEVENT and rebuilds them from the
 * entities, stamping LAST-MODIFIED, DTSTAMP and CREATED or SEQUENCE. The state field, exposed by
 * getCount(), gates both directions: state 6 blocks loading and makes commitChanges() report a
 * change, and state 4 makes it rewrite nothing.
 */
package org.dmfs.calsync;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import external.android.provider.DurationFormatter;
import lombok.SneakyThrows;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.entities.IntPropertyEntity;
import org.dmfs.entities.ListPropertyEntity;
import org.dmfs.entities.RawValue;
import org.dmfs.entities.StringPropertyEntity;
import org.dmfs.entities.TimePropertyEntity;
import org.dmfs.recurrence.rule.InvalidRuleException;
import org.dmfs.recurrence.rule.RecurrenceRule;
import org.dmfs.recurrence.rule.RfcMode;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Flagged;
import org.dmfs.g.property.types.Leveled;
import org.dmfs.g.property.types.Listed;
import org.dmfs.g.property.types.Noted;
import org.dmfs.g.property.types.Prioritized;
import org.dmfs.g.property.types.Scheduled;
import org.dmfs.g.property.types.Tagged;
import org.dmfs.g.property.types.Timed;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.WideRangeTime;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

public final class VEventAdapter extends VCalendarComponent implements Noted
{
	private static final String	LOG_TAG = "org.dmfs.icalendaradapter.VEventAdapter";

	/**
	 * Set from the DTSTART zone while loading; commitChanges() uses a local variable of the same
	 * name instead of this field.
	 */
	public String		timezone;

	/**
	 * This is a fixed UTC instant, parsed once and shared by every instance. It is compared with
	 * Time.compare in commitChanges() to recognise the id assigned to cancelled single events.
	 */
	private static final Time utcTime = new Time("UTC");
	static {
		utcTime.parse("19720523T231447Z");
	}
	private static final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Holds the same SyncAttendee objects that are also in properties, so hasOtherAttendee() can
	 * scan them without filtering; removeEntity() drops an attendee from here but only flags it in
	 * properties.
	 */
	private final List<SyncAttendee>	attendees					= new ArrayList<SyncAttendee>();
	/**
	 * Both constructors overwrite this; writeChanges() sets 1, commitChanges() sets 6 and skips
	 * all work in state 4.
	 */
	private int															state							= 5;

	private VCalendar												calendar					= null;
	private VEvent													event							= null;
	/**
	 * Base of getSyncId() and getParameter(); when null, commitChanges() treats the event as new
	 * and writes CREATED instead of raising SEQUENCE.
	 */
	private String													originalId				= null;
	private String													name							= null;
	/**
	 * Set by markDeleted(); the next commitChanges() removes the VEVENT from the calendar instead
	 * of rewriting it.
	 */
	private boolean													pendingDelete			= false;
	/**
	 * Ored with the per-entity change flags in commitChanges() and cleared there before returning.
	 */
	private boolean													dirty							= false;

	/**
	 * Holds the bare address, without a mailto: prefix; commitChanges() adds the prefix back when
	 * it writes ORGANIZER.
	 */
	public String														organizer					= null;
	private Time														recurrenceId			= null;

	/**
	 * When true, commitChanges() converts DTSTART, DTEND and a DTEND computed from DURATION to
	 * UTC.
	 */
	private boolean													convertToUtc			= false;

	/**
	 * Wraps a VEVENT that already exists in the calendar; entities are read later, on first use,
	 * because state is left as the caller gives it.
	 */
	public VEventAdapter(VCalendar calendar, VEvent event, String syncId, String syncAccount, int status)
	{
		super();
		originalId = syncId;
		name = syncAccount;
		this.calendar = calendar;
		this.event = event;
		state = status;
	}

	/**
	 * Builds a new VEVENT from a sync-side element: the VEVENT is attached to the calendar first,
	 * then every child entity of the element is copied in through addChild().
	 */
	public VEventAdapter(Element syncClass, VCalendar calendar) throws IOException, InstantiationException,
			SyncDataException, DataException, DecodeException, ComponentException, PropertyException,
			MissingValueException
	{
		super();
		if (!(syncClass instanceof Noted))
		{
			throw new IOException("incompatible syncClass");
		}

		// The element's parameter becomes the sync id; for exceptions that value carries an
		// @millis suffix, as getParameter() produces it.
		originalId = ((Noted) syncClass).getParameter();

		this.calendar = calendar;

		// The field is still null at this point, so a fresh VEVENT is always created and marked
		// dirty.
		if (event == null)
		{
			event = (VEvent) ComponentFactory.createComponent("VEVENT");
			dirty = true;
		}
		this.calendar.addSubComponent(event);

		// State 6 keeps loadFromEvent() from reading the still empty VEVENT, which would replace
		// the copied entities.
		state = 6;
		addChild(syncClass);
	}

	/**
	 * Forces an all-day time onto midnight UTC and returns the same object it was given. A non-UTC
	 * value with a clock time is first converted to UTC; any leftover clock time is rounded to a
	 * day. Midnight values in another zone keep their date and are only relabelled as UTC.
	 */
	private final static Time fixAllDayEvent(Time time)
	{
		if (time.allDay && (time.hour != 0 || time.minute != 0 || time.second != 0 || !"UTC".equals(time.timezone)))
		{
			Logger.error(LOG_TAG, CodecUtils.join("  ", new String[] { "invalid allday event ", "hour:", Integer.toString(time.hour), "minute:", Integer.toString(time.minute), "seconds:", Integer
					.toString(time.second), "tz:", time.timezone }));
			if (time.hour != 0 || time.minute != 0 || time.second != 0)
			{
				if (!"UTC".equals(time.timezone))
				{
					// allDay is cleared during the zone switch so the conversion works on the
					// clock time, and it is set back afterwards.
					time.allDay = false;
					Logger.debug(LOG_TAG, "switching " + time.format2445() + " from " + time.timezone + " to UTC");
					time.switchTimezone("UTC");
					Logger.debug(LOG_TAG, "time is now " + time.format2445());
					time.allDay = true;
				}

				if (time.hour != 0 || time.minute != 0 || time.second != 0)
				{
					// round to the nearest day
					int day = time.hour + 12 >= 24 || (time.hour == 11 && time.minute == 15) ? 1 : 0;
					// hour + 12 >= 24 means hour 12 or later, so 18:30 moves to the next day's
					// midnight and 09:00 to the same day's; 11:15 exactly also moves forward.
					time.hour = 0;
					time.minute = 0;
					time.second = 0;

					// The three-argument set marks the value all-day with zero clock fields; the
					// day value is not normalised here.
					time.set(time.monthDay + day, time.month, time.year);
				}
			}
			// Only the zone label changes, so a midnight value from another zone keeps its
			// calendar date.
			time.timezone = "UTC";
			Logger.verbose(LOG_TAG, "fixed allday event " + time.format2445());
		}

		return time;
	}

	/**
	 * Turns every EXDATE or RDATE that is not yet all-day into an all-day UTC date, matching an
	 * all-day DTSTART; each Time in the list is changed in place.
	 */
	private final static void fixAllDayExceptions(List<?> exdates, String timezone)
	{
		for (Object exdate : exdates)
		{
			Time extime = (Time) exdate;

			// Entries that are already all-day are left exactly as they are, including their zone.
			if (!extime.allDay)
			{
				if (extime.hour != 0 || extime.minute != 0 || extime.second != 0)
				{
					String tzId = extime.timezone;

					// convert to the time zone of the event start
					extime.switchTimezone(timezone);

					if (extime.hour != 0 || extime.minute != 0 || extime.second != 0) // still not at midnight
					{
						// Still not midnight in the event zone, so the value falls back to UTC and
						// is rounded with the same rule as fixAllDayEvent().
						extime.switchTimezone("UTC");

						// round to the nearest day
						int day = extime.hour + 12 >= 24 || (extime.hour == 11 && extime.minute == 15) ? 1 : 0;
						extime.hour = 0;
						extime.minute = 0;
						extime.second = 0;
						extime.set(extime.monthDay + day, extime.month, extime.year);
					}
				}

				extime.allDay = true;
				// As in fixAllDayEvent(), only the label changes here, so the date fields now
				// reached are read as UTC.
				extime.timezone = "UTC";
				Logger.verbose(LOG_TAG, "fixed allday exception " + extime.format2445());
			}
		}
	}

	/**
	 * True when an attendee other than myEmail remains: one that is non-null, has a count other
	 * than 4, is not marked for removal and whose location differs from myEmail. A null myEmail
	 * always gives false.
	 */
	private boolean hasOtherAttendee(String myEmail)
	{
		for (SyncAttendee a : attendees)
			if (a != null && a.getCount() != 4 && !a.markedForRemoval)
				if (myEmail != null && !myEmail.equals(a.getLocation()))
					return true;

		return false;
	}

	/**
	 * Makes loadFromEvent() run its body at most once per instance.
	 */
	private boolean entitiesLoaded = false;

	/**
	 * Lombok's SneakyThrows lets the checked exceptions raised below, such as the missing-DTSTART
	 * error, leave without being declared.
	 */
	@SneakyThrows
	private final void loadFromEvent()
	{
		// Defaults to 1; it decides below whether an event with no recurrence and no RECURRENCE-ID
		// counts as cancelled.
		int status = 1;
		int privacy = 0;

		// Entities are read at most once per instance. Reading is skipped when event is null or
		// state is 6, which is what the Element constructor and commitChanges() set. It is triggered
		// lazily from getEntities() and isOptional().
		if (event != null && state != 6 && !entitiesLoaded)
		{
			// Falls back to the calendar's name when the constructor got no account name.
			if(TextUtils.isEmpty(name))
			{
				name=calendar.getCalendarName();
			}
			// Set before parsing starts, so an exception thrown part-way through leaves a partly
			// filled entity list that is never read again.
			entitiesLoaded = true;
			Time dtstart = null;
			Time dtend = null;
			List<Time> exdates = null;
			List<Time> rdates = null;
			List<String> rrules = null;
			boolean dtstart_set = false;
			// Clears earlier attendees so none are listed twice in this list.
			attendees.clear();
			for (PropertyWrapper p : (List<PropertyWrapper>) event.getProperties())
			{
				if ("DTSTART".equalsIgnoreCase(p.getName()))
				{
					dtstart = ((DateTimeEntity) p).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtstart);
					// conflicting holds DTSTART's all-day flag. It decides below whether EXDATEs
					// and RDATEs are forced to all-day, and commitChanges() overwrites it from IS_ALLDAY.
					this.conflicting = dtstart.allDay;
					addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", this.conflicting);
					dtstart_set = true;
					timezone = dtstart.timezone;
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
				}
				else if ("DTEND".equalsIgnoreCase(p.getName()))
				{
					dtend = ((DateTimeEntity) p).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", dtend);
				}
				else if ("DURATION".equalsIgnoreCase(p.getName()))
				{
					String val = new String(((TextEntity) p).getText());

					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", val);
				}
				else if ("DESCRIPTION".equalsIgnoreCase(p.getName()))
				{
					String val = new String(((TextEntity) p).getText());

					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", val);
				}
				else if ("UID".equalsIgnoreCase(p.getName()))
				{
					// Stored in the uid field rather than as an entity, so it is not rewritten by
					// commitChanges(); setUid() changes it.
					uid = new String(((TextEntity) p).getText());
				}
				else if ("EXDATE".equalsIgnoreCase(p.getName()))
				{
					// All EXDATE properties of the event are merged into one list and become a
					// single EXDATE entity below.
					if (exdates == null)
					{
						exdates = new ArrayList<Time>();
					}
					List<Time> exd = ((DateTimeListEntity) p).getTimes();
					exdates.addAll(exd);
				}
				else if ("RECURRENCE-ID".equalsIgnoreCase(p.getName()))
				{
					recurrenceId = ((DateTimeEntity) p).getTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
					addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
				}
				else if ("SUMMARY".equalsIgnoreCase(p.getName()))
				{
					String val = new String(((TextEntity) p).getText());
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", val);
				}
				else if ("RRULE".equalsIgnoreCase(p.getName()))
				{
					// Removes spaces and an optional "RRULE:" prefix, so "RRULE:FREQ=DAILY;
					// COUNT=3" becomes "FREQ=DAILY;COUNT=3" before parsing.
					String val = new String(((UnescapedTextEntity) p).getUnescapedText().replaceAll(" ", ""));
					if (val.startsWith("RRULE:"))
						val = val.substring("RRULE:".length());

					try
					{
						// reportBrokenEvents chooses strict or lax parsing; the rule is stored in
						// the parser's own toString() form, not as the raw text.
						RecurrenceRule rule = new RecurrenceRule(val, SyncAdapter.reportBrokenEvents ? RfcMode.RFC5545_STRICT:RfcMode.RFC2445_LAX);
						if (rrules == null)
						{
							rrules = new ArrayList<String>();
						}
						rrules.add(rule.toString());
					}
					catch (InvalidRuleException e)
					{
						// Strict mode fails the whole event; otherwise only this rule is dropped
						// and the rest of the event still loads.
						if (SyncAdapter.reportBrokenEvents)
						{
							throw new SyncDataException("invalid RRULE '" + val + "' in '" + originalId + "'", e);
						}
						else
						{
							Logger.verbose(LOG_TAG, "skipping invalid RRULE '" + val + "' in '" + originalId + "'");
						}
					}
				}
				else if ("RDATE".equalsIgnoreCase(p.getName()))
				{
					if (rdates == null)
					{
						rdates = new ArrayList<Time>();
					}
					List<Time> rdt = ((DateTimeListEntity) p).getTimes();
					rdates.addAll(rdt);
				}
				else if ("EXRULE".equalsIgnoreCase(p.getName()))
				{
					String val = new String(((UnescapedTextEntity) p).getUnescapedText());
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", val);
				}
				else if ("LOCATION".equalsIgnoreCase(p.getName()))
				{
					String val = new String(((TextEntity) p).getText());
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", val);
				}
				else if ("ORGANIZER".equalsIgnoreCase(p.getName()))
				{
					organizer = new String(((TextEntity) p).getText());
					// A non-empty EMAIL parameter takes precedence over the property value.
					String emailP = ((TextEntity) p).getParameter("EMAIL");
					if (!TextUtils.isEmpty(emailP))
						organizer = emailP;

					// strip a mailto: prefix
					Matcher m = MAILTO_PATTERN.matcher(organizer);
					if (m.find())
						organizer = m.group(1);

					Logger.verbose(LOG_TAG, "loaded organizer: " + organizer);
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
				}
				else if ("TRANSP".equalsIgnoreCase(p.getName()))
				{
					// 0=opaque, 1=transparent
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", "TRANSPARENT".equalsIgnoreCase(((TextEntity) p).getText()) ? 1 : 0);
				}
				else if ("CLASS".equalsIgnoreCase(p.getName()))
				{
					// 1=confidential,2=private,3=public
					if ("PRIVATE".equalsIgnoreCase(((TextEntity) p).getText()))
					{
						// A CLASS value that is none of the three keeps the previous value of
						// privacy, which starts at 0.
						privacy = 2;
					}
					else if ("PUBLIC".equalsIgnoreCase(((TextEntity) p).getText()))
					{
						privacy = 3;
					}
					else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) p).getText()))
					{
						privacy = 1;
					}
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
				}
				else if ("STATUS".equalsIgnoreCase(p.getName()))
				{
					// 0=tentative,1=confirmed,2=cancelled
					if ("TENTATIVE".equalsIgnoreCase(((TextEntity) p).getText()))
					{
						// An unrecognised STATUS keeps the previous value, which starts as 1.
						status = 0;
					}
					else if ("CONFIRMED".equalsIgnoreCase(((TextEntity) p).getText()))
					{
						status = 1;
					}
					else if ("CANCELLED".equalsIgnoreCase(((TextEntity) p).getText()))
					{
						status = 2;
					}
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
				}
				else if ("ATTENDEE".equalsIgnoreCase(p.getName()) && SyncAdapter.syncAttendees)
				{
					// Attendees are read only when attendee sync is enabled, and each one goes
					// into both properties and attendees.
					SyncAttendee a = new SyncAttendee(event, p, state);
					properties.add(a);
					attendees.add(a);
				}
			}

			if (!dtstart_set)
			{
				// DTSTART is required; without it the event cannot be loaded and this exception
				// leaves the method.
				throw new Exception("invalid event or exception found in " + originalId);
			}

			if (exdates != null)
			{
				// conflicting holds DTSTART's all-day flag here, so EXDATEs are only forced to
				// all-day for all-day events.
				if (conflicting)
				{ // fix all day events?
					fixAllDayExceptions(exdates, dtstart.timezone);
				}
				addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
			}

			// if there are RDATEs, give open-ended rules a far future UNTIL
			if (rdates != null && rrules != null) {
				Logger.info(LOG_TAG, "Workaround for Android issue #46546 triggered");

				// Uppercasing with Locale.ENGLISH avoids locale-dependent case mapping. Example:
				// "FREQ=WEEKLY" becomes "FREQ=WEEKLY;UNTIL=21130215T172315Z", while rules that
				// already have COUNT or UNTIL are left unchanged.
				for (int i = 0, size = rrules.size(); i < size; ++i) {
					String rule = rrules.get(i).toUpperCase(Locale.ENGLISH);
					if (rule.contains(";COUNT=") || rule.contains(";UNTIL="))
						continue;

					// This marker UNTIL is added only to rules that have neither COUNT nor UNTIL,
					// and only when RDATEs are also present. commitChanges() removes exactly this literal
					// from RRULE text, so both strings must stay identical.
					rrules.set(i, rule + ";UNTIL=21130215T172315Z");
					Logger.debug(LOG_TAG, "changed RRULE " + rule + " to " + rule + ";UNTIL=21130215T172315Z");
				}
			}

			// RDATE and RRULE are exposed only for the master event; for an exception they are
			// read but dropped.
			if (recurrenceId == null)
			{ // this event is not an exception
				if (rdates != null)
				{
					if (conflicting)
					{ // fix all day events?
						fixAllDayExceptions(rdates, dtstart.timezone);
					}
					addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
				}
				if (rrules != null)
				{
					addTextProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", CodecUtils.join("\n", rrules));
				}
			}

			// A cancelled event without RRULE, RDATE or RECURRENCE-ID gets the fixed utcTime as
			// its recurrence id, so isOptional() returns true and its sync id gets a suffix.
			// commitChanges() removes this id again before writing.
			if (recurrenceId == null && rrules == null && rdates == null && status == 2)
			{
				// give the recurrence a fictional UTC id
				recurrenceId = new Time(utcTime);
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
			}

			Set<Component> alarms = event.getSubComponentsOfType(VAlarm.class);
			if (alarms != null)
			{
				for (Component alarm : alarms)
				{
					try
					{
						// Alarms get the start and end in milliseconds; with no DTEND (for example
						// a DURATION event) the start is passed as the end too.
						SyncAlarm syncAlarm = new SyncAlarm(event, (VAlarm) alarm, state, dtstart.toMillis(false),
								(dtend != null ? dtend : dtstart).toMillis(false));
						properties.add(syncAlarm);
					}
					catch (ParseException e)
					{
						// A single broken alarm is logged and skipped; the other alarms and the
						// event still load.
						Logger.error(LOG_TAG, "skipping invalid alarm: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Wraps a sync-side entity by the first interface it implements, checked in this order:
	 * Prioritized, Scheduled, Flagged, Timed, Tagged, Listed, Leveled. It returns null for
	 * anything else, adding nothing and leaving dirty unchanged.
	 */
	@Override
	public final Element addEntity(Element syncClass) throws IOException
	{
		Element e = null;

		if (syncClass instanceof Prioritized)
		{
			e = new SyncAlarm(syncClass, event);
			properties.add(e);
			dirty = true;
		}
		else if (syncClass instanceof Scheduled)
		{
			SyncAttendee a = new SyncAttendee(syncClass, event);
			e = a;
			properties.add(e);
			attendees.add(a);
			dirty = true;
		}
		else if (syncClass instanceof Flagged)
		{
			e = new RawValue(syncClass);
			properties.add(e);
			dirty = true;
		}
		else if (syncClass instanceof Timed)
		{
			e = new TimePropertyEntity(syncClass);
			properties.add(e);
			dirty = true;
		}
		else if (syncClass instanceof Tagged)
		{
			e = new StringPropertyEntity(syncClass);
			properties.add(e);
			dirty = true;
		}
		else if (syncClass instanceof Listed)
		{
			e = new ListPropertyEntity(syncClass);
			properties.add(e);
			dirty = true;
		}
		else if (syncClass instanceof Leveled)
		{
			e = new IntPropertyEntity(syncClass);
			properties.add(e);
			dirty = true;
		}

		return e;
	}

	/**
	 * Returns the first entity in properties that is compatible with syncClass, or null if there
	 * is none.
	 */
	@Override
	public final Element findEntity(Element syncClass)
	{
		for (Element e : properties)
		{
			if (e.isCompatible(syncClass))
			{
				return e;
			}
		}
		return null;
	}

	/**
	 * Requires a Noted element that is also a SyncEntityContainer, whose entities are copied one
	 * by one.
	 */
	@Override
	public final void addChild(Element syncClass) throws IOException, SyncDataException, DataException, DecodeException,
			PropertyException, MissingValueException
	{
		if (!(syncClass instanceof Noted))
		{
			throw new IOException("incompatible syncclass");
		}
		dirty = true;
		// Each entity goes through addEntity(), so entities of unknown type are dropped without
		// error.
		Element[] children = ((SyncEntityContainer) syncClass).getEntities();
		for (Element child : children)
		{
			addEntity(child);
		}
	}

	@Override
	public final void preload(List values)
	{
	}

	/**
	 * Sets state 1 only when nothing has changed; matches() looks for a count of 1 on the other
	 * element.
	 */
	@Override
	public final void writeChanges()
	{
		if (!dirty)
		{
			state = 1;
		}
	}

	@Override
	public final void setProperty(String key, String value)
	{
	}

	/**
	 * Removal is deferred: the VEVENT stays in the calendar until commitChanges() runs.
	 */
	public final void markDeleted()
	{
		pendingDelete = true;
		dirty = true;
	}

	/**
	 * Writes pending changes into the VEVENT and returns whether anything was written or the
	 * adapter is in state 6. Deletion takes precedence over every other change.
	 */
	@Override
	public final boolean commitChanges() throws InstantiationException, ComponentException, PropertyException, ValueException
	{
		if (pendingDelete)
		{
			if (calendar != null && event != null)
			{
				calendar.removeSubComponent(event);
			}
			pendingDelete = false;
			dirty = false;
		}
		else if (state != 4)
		{
			// Picks up changes made directly on child entities: changed or removed alarms and
			// attendees, and entities whose copied flag is set.
			for (Element e : properties)
			{
				if (e instanceof SyncAlarm)
				{
					dirty |= ((SyncAlarm) e).dirty || ((SyncAlarm) e).markedForRemoval;
				}
				if (e instanceof SyncAttendee)
				{
					dirty |= ((SyncAttendee) e).dirty || ((SyncAttendee) e).markedForRemoval;
				}
				if (e instanceof StringPropertyEntity)
				{
					dirty |= ((StringPropertyEntity) e).copied;
				}
				if (e instanceof IntPropertyEntity)
				{
					dirty |= ((IntPropertyEntity) e).copied;
				}
				if (e instanceof RawValue)
				{
					dirty |= ((RawValue) e).copied;
				}
				if (e instanceof TimePropertyEntity)
				{
					dirty |= ((TimePropertyEntity) e).copied;
				}
			}

			if (dirty)
			{
				Logger.verbose(LOG_TAG, "committing VEvent " + originalId);

				// We need to renew everything that might have changed
				event.removePropertiesNamed("SUMMARY");
				event.removePropertiesNamed("DESCRIPTION");
				event.removePropertiesNamed("CLASS");
				event.removePropertiesNamed("EXDATE");
				event.removePropertiesNamed("EXRULE");
				event.removePropertiesNamed("RDATE");
				event.removePropertiesNamed("RRULE");
				event.removePropertiesNamed("DTSTART");
				event.removePropertiesNamed("DURATION");
				event.removePropertiesNamed("DTEND");
				event.removePropertiesNamed("LOCATION");
				event.removePropertiesNamed("RECURRENCE-ID");
				event.removePropertiesNamed("STATUS");
				event.removePropertiesNamed("TRANSP");

				Time start = null;
				Time end = null;

				int status = 1;
				boolean origAllday = false;
				int visibility = 0;
				String durationstr = null;
				boolean organizerChanged = false;
				String timezone = null;
				// One pass over every entity; DURATION, END and the organizer are only collected
				// here and written after the loop, once START is known.
				for (Element e : properties)
				{
					// Alarms and attendees write or remove their own subcomponents and properties.
					if (e instanceof SyncAlarm)
					{
						((SyncAlarm) e).pushToEvent();
					}
					else if (e instanceof SyncAttendee)
					{
						((SyncAttendee) e).pushToEvent();
					}
					else if (e instanceof StringPropertyEntity)
					{
						StringPropertyEntity p = (StringPropertyEntity) e;

						// empty values are not written
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(p.key))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "DESCRIPTION", (p.value == null ? "" : p.value)));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(p.key))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "SUMMARY", p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(p.key))
						{
							// Records a new organizer only when it is non-empty and differs;
							// ORGANIZER itself is written after the loop.
							if (!TextUtils.isEmpty(p.value) && (TextUtils.isEmpty(organizer) || !organizer.equals(p.value)))
							{
								organizerChanged = true;
								organizer = p.value;
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(p.key))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "LOCATION", p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(p.key))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "EXRULE", p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(p.key))
						{
							durationstr = p.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(p.key))
						{
							timezone = p.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(p.key))
						{
							// Splits on the newline that loadFromEvent() used to join rules,
							// uppercases each rule and removes the marker UNTIL that loading
							// appended, so the stored rule matches the one that was read.
							if (!TextUtils.isEmpty(p.value))
							{
								// workaround for #46546
								for (String value : p.value.toUpperCase(Locale.ENGLISH).split("\n"))
								{
									if (value.contains(";UNTIL=21130215T172315Z"))
									{
										Logger.debug(LOG_TAG, "removing #46546 workaround from " + value);
										value = value.replace(";UNTIL=21130215T172315Z", "");
										Logger.debug(LOG_TAG, "saving rrule " + value);
									}

									event.addProperty(VEvent.createEntity("", "RRULE", value));
								}
							}
						}
						// Clearing copied means an unchanged entity does not make the next commit
						// dirty.
						p.copied = false;
					}
					else if (e instanceof TimePropertyEntity)
					{
						TimePropertyEntity p = (TimePropertyEntity) e;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(p.key))
						{
							// fixAllDayEvent() returns the same Time, so start and p.value are one
							// object and a UTC switch also reaches the DTSTART written here.
							start = fixAllDayEvent(p.value);
							if (convertToUtc)
							{
								start.switchTimezone("UTC");
							}
							event.addProperty(VEvent.createEntity("", "DTSTART", p.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(p.key))
						{
							// END is only collected; when a DURATION entity exists it is ignored.
							end = fixAllDayEvent(p.value);
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(p.key))
						{
							recurrenceId = fixAllDayEvent(p.value);
						}
						p.copied = false;
					}
					else if (e instanceof ListPropertyEntity)
					{
						ListPropertyEntity p = (ListPropertyEntity) e;
						// Each RDATE is written as its own property holding a one-element list;
						// EXDATE below does the same.
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(p.key))
						{
							if ((p.value != null) && (p.value.size() > 0))
							{
								for (Object rdate : p.value)
								{
									ArrayList<Object> rdatea = new ArrayList<Object>();
									rdatea.add(rdate);
									event.addProperty(VEvent.createEntity("", "RDATE", rdatea));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(p.key))
						{
							if ((p.value != null) && (p.value.size() > 0))
							{
								for (Object rdate : p.value)
								{
									ArrayList<Object> rdatea = new ArrayList<Object>();
									rdatea.add(rdate);
									event.addProperty(VEvent.createEntity("", "EXDATE", rdatea));
								}
							}
						}
					}
					else if (e instanceof RawValue)
					{
						RawValue r = (RawValue) e;
						if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(r.key))
						{
							// IS_ALLDAY overwrites the conflicting flag that loading took from
							// DTSTART.
							conflicting = r.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(r.key))
						{
							origAllday = r.value;
						}
						r.copied = false;
					}
					else if (e instanceof IntPropertyEntity)
					{
						IntPropertyEntity p = (IntPropertyEntity) e;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(p.key))
						{
							String t = "";
							switch (p.value)
							{
								case 1:
									t = "CONFIDENTIAL";
									break;
								case 2:
									t = "PRIVATE";
									break;
								case 3:
									t = "PUBLIC";
									break;
							}
							if (!TextUtils.isEmpty(t))
							{
								// CLASS was removed above, so this check only stops a second
								// PRIVACY entity from adding another CLASS; the first one wins.
								if (event.getPropertiesNamed("CLASS").size() == 0)
									event.addProperty(VEvent.createEntity("", "CLASS", t));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(p.key))
						{
							String t = "";
							status = p.value;
							Logger.verbose(LOG_TAG, "event status is " + status);
							switch (status)
							{
								case 0:
									t = "TENTATIVE";
									break;
								case 1:
								// Status 3 is also written as CONFIRMED; any other value outside 0
								// to 3 writes no STATUS.
								case 3:
									t = "CONFIRMED";
									break;
								case 2:
									t = "CANCELLED";
									break;
							}
							if (!TextUtils.isEmpty(t))
							{
								event.addProperty(VEvent.createEntity("", "STATUS", t));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(p.key))
						{
							visibility = p.value;
							// 0=opaque, 1=transparent
							event.addProperty(VEvent.createEntity("", "TRANSP", (visibility == 1 ? "TRANSPARENT" : "OPAQUE")));
						}
						p.copied = false;
					}
				}

				// a cancelled event does not block its time slot
				if (status == 2 && visibility != 1)
				{
					// Replaces any TRANSP written above, so a cancelled event is always written as
					// TRANSPARENT.
					event.replaceProperty(VEvent.createEntity("", "TRANSP", "TRANSPARENT"));
				}

				// A DURATION entity takes priority over END: with enforceDtend it becomes DTEND,
				// otherwise it is written back as DURATION.
				if (durationstr != null)
				{
					DurationFormatter d = new DurationFormatter();
					try
					{
						d.parse(durationstr);
						d.setMillis(d.getMillis());

						if (SyncAdapter.enforceDtend)
						{ // convert to DTEND
							// Needs a START entity in properties. Example: an all-day start at
							// midnight UTC with PT24H gives the next midnight, which is then
							// flagged all-day with zero clock fields.
							Time endTime = new WideRangeTime(start.timezone);
							endTime.set(start.toMillis(false) + d.getMillis());

							if (start.allDay)
							{
								endTime.switchTimezone("UTC");
								endTime.allDay = true;

								endTime.hour = 0;
								endTime.second = 0;
								endTime.minute = 0;
							}
							else if (convertToUtc)
							{
								// DTSTART is converted to UTC, hence this must be UTC as well
								endTime.switchTimezone("UTC");
							}
							// else just leave it in the same TZ as DTSTART
							Logger.verbose(LOG_TAG, "created DTEND " + endTime.format2445());
							event.addProperty(VEvent.createEntity("", "DTEND", endTime));
						}
						else
						{ // convert to DURATION
							String temp = d.toString();
							Logger.verbose(LOG_TAG, "recreated duration " + temp);
							event.addProperty(VEvent.createEntity("", "DURATION", temp));
						}
					}
					catch (ParseException e)
					{
						// An unparsable duration is only printed, so the event is written with
						// neither DTEND nor DURATION.
						e.printStackTrace();
					} // ignore
				}
				else
				{
					if (end != null)
					{
						if (convertToUtc)
						{
							end.switchTimezone("UTC");
						}
						event.addProperty(VEvent.createEntity("", "DTEND", end));
					}
				}

				// LAST-MODIFIED, DTSTAMP and a possible CREATED all share this one instant.
				Time time = new WideRangeTime("UTC");
				time.setToNow();
				event.replaceProperty(VEvent.createEntity("", "LAST-MODIFIED", time));
				event.replaceProperty(VEvent.createEntity("", "DTSTAMP", time));

				// ORGANIZER is written only when attendees are synced, the organizer changed or
				// none exists yet, and at least one attendee other than the organizer remains.
				if (SyncAdapter.syncAttendees && (organizerChanged || event.getPropertiesNamed("ORGANIZER").size() == 0)
						&& hasOtherAttendee(organizer))
				{
					Logger.verbose(LOG_TAG, "saving organizer: mailto:" + (organizer.contains("@") ? "mailto:" + organizer : organizer));
					VCalendarEntity organizerEntry = VEvent.createEntity("", "ORGANIZER", organizer.contains("@") ? "mailto:" + organizer : organizer);
					event.replaceProperty(organizerEntry);

					if (SyncAdapter.enforceDtend && organizer.contains("@"))
					{
						organizerEntry.setParameter("EMAIL", organizer);
					}
				}
				else if (SyncAdapter.syncAttendees && event.getPropertiesNamed("ATTENDEE").size() == 1
						&& !hasOtherAttendee(organizer))
				{
					// remove the attendee if it is the only one
					event.removePropertiesNamed("ATTENDEE");
				}

				if (originalId == null)
				{
					event.replaceProperty(VEvent.createEntity("", "CREATED", time));
				}
				else
				{ // old event
					// increase the SEQUENCE number
					PropertyWrapper sequence = event.getFirstPropertyNamed("SEQUENCE");
					int n = 0;
					if (sequence != null)
					{
						try
						{
							// A missing or unparsable SEQUENCE leaves n at 0, so the next value
							// written is 1.
							n = Integer.parseInt(((TextEntity) sequence).getText());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (!SyncAdapter.enforceDtend)
					{
						event.replaceProperty(VEvent.createEntity("", "SEQUENCE", Integer.toString(n + 1)));
					}
				}

				// For exceptions the recurrence id is written in UTC. The fixed utcTime placed on
				// cancelled single events is removed again, so it never reaches the stored event.
				if (isOptional() && recurrenceId != null)
				{
					// this event is a recurrence
					if (!recurrenceId.timezone.equals("UTC"))
					{
						// make sure RECURRENCE-ID is UTC
						recurrenceId.switchTimezone("UTC");
					}

					// update RECURRENCE-ID
					event.replaceProperty(VEvent.createEntity("", "RECURRENCE-ID", recurrenceId));
					if (Time.compare(recurrenceId, utcTime) == 0)
					{ // drop the fictional id of cancelled single events
						event.removePropertiesNamed("RECURRENCE-ID");
					}
				}

				// mark the VEVENT as valid
				state = 6;
			}
		}
		// dirty is cleared before returning, so a second call without new changes returns false
		// unless state is 6.
		boolean changed = dirty;
		dirty = false;

		return changed || state == 6;
	}

	/**
	 * True only for masks 0 and 1.
	 */
	@Override
	public final boolean hasFlag(int mask)
	{
		return (mask & 1) == mask;
	}

	/**
	 * True only for masks made of bits 1 and 4, that is 0, 1, 4 or 5.
	 */
	@Override
	public final boolean supportsFlags(int mask)
	{
		return (mask & 5) == mask;
	}

	@Override
	public final String getName()
	{
		return name;
	}

	/**
	 * Matches when the other element has count 1, is compatible (same sync parameter) and has the
	 * same name.
	 */
	@Override
	public final boolean matches(Element syncClass)
	{
		return syncClass.getCount() == 1
				&& isCompatible(syncClass) && TextUtils.equals(name, ((Noted) syncClass).getName());
	}

	/**
	 * Turns the recurrence id into an all-day date and always sets IS_ORIG_ALLDAY to true. A
	 * non-UTC time keeps its local date at midnight UTC; a UTC time with a clock time is rounded
	 * to a day.
	 */
	public final void fixRecurrenceId()
	{
		if (recurrenceId != null)
		{
			Logger.verbose(LOG_TAG, "original recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString() + "  " + recurrenceId.timezone);
			addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);
			// Example: 23:30 in a zone ahead of UTC keeps that local day and month and becomes
			// midnight UTC of that day.
			if (!recurrenceId.allDay && recurrenceId.timezone != null && !recurrenceId.timezone.equals("UTC"))
			{
				// keep the date, but in UTC
				int month = recurrenceId.month;
				int day = recurrenceId.monthDay;
				int year = recurrenceId.year;
				recurrenceId.clear("UTC");
				recurrenceId.set(day, month, year);
				Logger.verbose(LOG_TAG, "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
			}
			else if (!recurrenceId.allDay && (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0))
			{
				// round to the nearest day
				int month = recurrenceId.month;
				int day = recurrenceId.monthDay;
				// Only hours after 12 move forward: 13:00 gives the next day and 12:45 the same
				// day; normalize carries a day past the end of the month into the next month.
				int offset = recurrenceId.hour > 12 ? 1 : 0;
				int year = recurrenceId.year;
				recurrenceId.clear("UTC");
				recurrenceId.set(day + offset, month, year);
				recurrenceId.normalize(false);
				Logger.verbose(LOG_TAG, "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
			}
			else
			{
				// Already at midnight, or already all-day: the time is only flagged all-day.
				recurrenceId.allDay = true;
			}
		}
	}

	@Override
	public final String getGroup()
	{
		return null;
	}

	/**
	 * Returns the internal state, for example 6 after commitChanges() or 1 after an unchanged
	 * writeChanges().
	 */
	@Override
	public final int getCount()
	{
		return state;
	}

	@Override
	public final Element[] getEntities()
	{
		// The first call parses the VEVENT; later calls return the same entities, including alarms
		// and attendees only flagged for removal.
		loadFromEvent();

		return properties.toArray(new Element[properties.size()]);
	}

	@Override
	public final void removeEntity(Element element)
	{
		// Alarms and attendees stay in properties and are only flagged, so commitChanges() can push their
		// removal into the event. Other entities are dropped at once.
		if (properties.contains(element))
		{
			if (element instanceof SyncAlarm)
			{
				SyncAlarm entry = (SyncAlarm) element;
				Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
				entry.markedForRemoval = true;
			}
			else if (element instanceof SyncAttendee)
			{
				((SyncAttendee) element).markForRemoval();
				// Flagged attendees leave attendees right away, so hasOtherAttendee() no longer
				// counts them.
				attendees.remove(element);
			}
			else
			{
				properties.remove(element);
			}
		}
		// Any non-null element marks the adapter dirty, even one not found in properties.
		dirty |= element != null;
	}

	@Override
	public final boolean isValid()
	{
		// Valid only with no pending deletion or change, a state other than 6, and every child
		// entity valid.
		boolean valid = !pendingDelete && !dirty;
		valid &= state != 6;

		for (Element s : properties)
		{
			valid &= s.isValid();
		}

		if (valid)
		{ // saves memory
			// Once valid, the calendar and event references are dropped; later calls that need
			// event, such as setUid(), then do nothing.
			event = null;
			calendar = null;
		}

		return valid;
	}

	@Override
	public final String getSyncId()
	{
		try
		{
			// Exceptions get the id "originalId@millis", millis being the recurrence id in
			// milliseconds; on any exception the plain originalId is returned.
			if (isOptional())
			{
				Logger.verbose(LOG_TAG, "VEvent " + originalId + "@" + recurrenceId.toMillis(false));
				return originalId + "@" + recurrenceId.toMillis(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return originalId;
	}

	@Override
	public final boolean isOptional()
	{
		loadFromEvent();

		return recurrenceId != null;
	}

	@Override
	public final boolean isPending()
	{
		return isOptional();
	}

	@Override
	public final String getParameter()
	{
		// This calls loadFromEvent() through isOptional(), so comparing adapters may parse
		// the event.
		return isOptional() ? originalId + "@" + recurrenceId.toMillis(false) : originalId;
	}

	@Override
	public final String getNote()
	{
		return originalId;
	}

	@Override
	public final void setUid(String value) throws PropertyException
	{
		// Does nothing once isValid() has dropped the event reference.
		if (event != null)
		{
			event.replaceProperty(VEvent.createEntity("", "UID", value));
			uid = value;
		}
	}

	@Override
	public final String getTimezoneId()
	{
		// Returns the last TIMEZONE entity's value, but null as soon as an IS_ALLDAY entity with
		// value true is found.
		String tz = null;

		for (Element p : properties)
		{
			if (p instanceof StringPropertyEntity)
			{
				StringPropertyEntity sp = (StringPropertyEntity) p;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(sp.key))
				{
					tz = sp.value;
				}
			}
			else if (p instanceof RawValue)
			{
				RawValue rp = (RawValue) p;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(rp.key) && rp.value)
				{
					// all-day events have no time zone
					return null;
				}
			}
		}

		return tz;
	}

	@Override
	public final boolean isCompatible(Element syncOther)
	{
		// Two adapters are compatible when their parameters, including any @millis suffix, are
		// equal; this may trigger loading of this event.
		return syncOther instanceof Noted && TextUtils.equals(getParameter(), syncOther.getParameter());
	}
}
