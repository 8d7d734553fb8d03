/*
 * Parses an iCalendar text that holds a custom time zone, escaped and folded text, a recurrence,
 * an alarm, an unknown wrapper component and a to-do, then checks each value. The same checks run
 * again on the text written by writeTo and on the text from toString, so parsing and writing have
 * to round-trip. Further tests load a zone from the assets, build a calendar from scratch and keep
 * escaped backslashes.
 */
package org.dmfs.mimedir.icalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.text.format.Time;


@RunWith(HostTestRunner.class)
public class VCalendarTest
{
	/** The flags the CalDAV client parses with. */
	private final static int FLAGS = 93;

	/**
	 * SUMMARY holds an escaped comma, and DESCRIPTION is folded with a CRLF plus a leading space
	 * and holds an escaped newline; a second VEVENT sits inside X-UNKNOWN.
	 */
	private final static String CALENDAR = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" //
		+ "BEGIN:VTIMEZONE\r\nTZID:Custom Zone\r\n" //
		+ "BEGIN:STANDARD\r\nDTSTART:19701025T030000\r\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\r\nTZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nEND:STANDARD\r\n"
		+ "BEGIN:DAYLIGHT\r\nDTSTART:19700329T020000\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nEND:DAYLIGHT\r\n"
		+ "END:VTIMEZONE\r\n" //
		+ "BEGIN:VEVENT\r\nUID:event-1\r\nSUMMARY:Meeting\\, room 1\r\nDESCRIPTION:A very long description that has to be folded when the calendar is wr\r\n"
		+ " itten back\\nwith a second line\r\nDTSTART;TZID=Custom Zone:20400701T100000\r\nDTEND;TZID=Custom Zone:20400701T110000\r\n"
		+ "RRULE:FREQ=WEEKLY;COUNT=3\r\nEXDATE;TZID=Custom Zone:20400708T100000\r\n" //
		+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n" //
		+ "END:VEVENT\r\n" //
		+ "BEGIN:X-UNKNOWN\r\nBEGIN:VEVENT\r\nUID:hidden\r\nEND:VEVENT\r\nEND:X-UNKNOWN\r\n" //
		+ "BEGIN:VTODO\r\nUID:todo-1\r\nDUE;VALUE=DATE:20400101\r\nEND:VTODO\r\n" //
		+ "END:VCALENDAR\r\n";


	/**
	 * Registers the calendar components before parsing and returns the top component as a
	 * VCalendar.
	 */
	private static VCalendar parse(String text) throws Exception
	{
		VCalendar.registerComponent();
		return (VCalendar) ComponentFactory.createComponent(new ContentLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 29), FLAGS);
	}


	/**
	 * Asserts exactly one direct sub-component of the type, naming the type in the failure
	 * message, and returns it; the VEVENT inside X-UNKNOWN must not count as a second one.
	 */
	private static Component only(Component parent, Class<?> type)
	{
		assertEquals(type.getSimpleName(), 1, parent.getSubComponentsOfType(type).size());
		return (Component) parent.getSubComponentsOfType(type).iterator().next();
	}


	private static void assertValues(VCalendar calendar) throws Exception
	{
		Component event = only(calendar, VEvent.class);
		// The escaped comma comes back as a plain comma.
		assertEquals("Meeting, room 1", ((TextEntity) event.getFirstPropertyNamed("SUMMARY")).getText());
		// The fold is joined without its leading space, so wr and itten become written, and the
		// escaped n becomes a newline.
		assertEquals("A very long description that has to be folded when the calendar is written back\nwith a second line",
			((TextEntity) event.getFirstPropertyNamed("DESCRIPTION")).getText());

		// the TZID resolves through the VTIMEZONE: +02:00 in July
		Time start = ((DateTimeEntity) event.getFirstPropertyNamed("DTSTART")).getTime();
		// 10:00 on 1 July 2040 at +02:00 is 08:00 UTC: 25,749 days since 1970 times 86,400,000 ms,
		// plus 28,800,000 ms, gives 2,224,742,400,000.
		assertEquals(2224742400000L, start.toMillis(false));
		// The custom zone name is expected to map to an ID that contains a slash; the failure
		// message shows the timezone the start received.
		assertTrue(start.timezone, ICalTimezones.toTimezoneId("Custom Zone").contains("/"));
		List<Time> exdates = ((DateTimeListEntity) event.getFirstPropertyNamed("EXDATE")).getTimes();
		// The excluded date is the second weekly occurrence, one week after the start.
		assertEquals(2224742400000L + 7 * 24 * 3600000L, exdates.get(0).toMillis(false));
		// RRULE is kept as unescaped text, unchanged.
		assertEquals("FREQ=WEEKLY;COUNT=3", ((UnescapedTextEntity) event.getFirstPropertyNamed("RRULE")).getUnescapedText());
		assertEquals("-PT15M", ((TextEntity) only(event, VAlarm.class).getFirstPropertyNamed("TRIGGER")).getText());

		Time due = ((DateTimeEntity) only(calendar, VTodo.class).getFirstPropertyNamed("DUE")).getTime();
		// A DATE value parses as an all-day time.
		assertTrue(due.allDay);
		assertEquals(2040, due.year);
		only(calendar, VTimezone.class);
	}


	@Test
	public void parsesAndWritesBack() throws Exception
	{
		VCalendar calendar = parse(CALENDAR);
		assertValues(calendar);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		calendar.writeTo(out);
		// Both written forms must parse back to the same values.
		assertValues(parse(out.toString("UTF-8")));
		assertValues(parse(calendar.toString()));
	}


	@Test
	public void loadsTimezoneDefinitionFromAssets() throws Exception
	{
		VCalendar.registerComponent();
		AssetLoader.init(RuntimeEnvironment.getApplication());
		Component timezone = AssetLoader.loadComponent("Europe/Berlin");
		// The STANDARD offset of Europe/Berlin is one hour, 3,600,000 ms.
		assertEquals(3600000L, ((Standard) only(timezone, Standard.class)).getOffset());
		// An unknown zone gives null rather than an exception.
		assertEquals(null, AssetLoader.loadComponent("No/Such_Zone"));
	}


	@Test
	public void buildsNewCalendar() throws Exception
	{
		// Built from component names and not from a stream; the written text is expected to gain
		// VERSION 2.0 on its own.
		VCalendar calendar = (VCalendar) ComponentFactory.createComponent("VCALENDAR");
		VEvent event = (VEvent) ComponentFactory.createComponent("VEVENT");
		event.addProperty(VEvent.createEntity("", "SUMMARY", "a;b"));
		calendar.addSubComponent(event);

		VCalendar parsed = parse(calendar.toString());
		assertEquals("2.0", ((TextEntity) parsed.getFirstPropertyNamed("VERSION")).getText());
		// The semicolon in the summary survives writing and parsing.
		assertEquals("a;b", ((TextEntity) only(parsed, VEvent.class).getFirstPropertyNamed("SUMMARY")).getText());
	}


	@Test
	public void keepsBackslashes() throws Exception
	{
		// The iCalendar text holds C:, two backslashes and new; the escaped backslash unescapes to
		// a single one.
		VCalendar calendar = parse("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:C:\\\\new\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		assertEquals("C:\\new", ((TextEntity) only(calendar, VEvent.class).getFirstPropertyNamed("SUMMARY")).getText());
	}
}
