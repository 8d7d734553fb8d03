/*
 * Keeps one calendar alarm as two shadow numbers, an action code and a lead time in minutes before
 * the event start, so alarms from another source can be compared with alarms read from an event.
 * One constructor copies both numbers from a Prioritized element and marks the alarm as new with
 * state 6; the other parses the ACTION and TRIGGER properties of a VAlarm. getParameter joins both
 * numbers into the key that isCompatible compares. pushToEvent writes a new or changed alarm into
 * its VEvent, or removes it once marked, and isValid drops the event and alarm references when
 * nothing is pending.
 */
package org.dmfs.calsync;

import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import external.android.provider.DurationFormatter;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.WideRangeTime;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Prioritized;
import org.dmfs.util.DecodeException;

/**
 * Class to hold alarm information for synchronization
 * 
 */
public final class SyncAlarm implements Prioritized {

	/**
	 * internal references
	 */
	private VEvent event = null;
	/**
	 * Null when built from an Element; pushToEvent then creates a VALARM and attaches it to the
	 * event.
	 */
	private VAlarm alarm = null;

	/**
	 * sync state of this alarm, set to 1 once it has been pushed to the event
	 */
	private int state;

	/**
	 * shadow fields for easier handling
	 */
	private int minutes;
	/**
	 * Action codes: -1 for NONE, 0 by default, 1 for AUDIO, DISPLAY and PROCEDURE, 2 for EMAIL;
	 * pushToEvent never writes codes 2 and 3.
	 */
	private int actionType;

	/**
	 * Checked first by pushToEvent, which removes the alarm from the event and then clears this
	 * flag.
	 */
	public boolean markedForRemoval = false;
	/**
	 * A pending change; pushToEvent clears it after writing the alarm.
	 */
	public boolean dirty = false;

	/**
	 * create a new SyncAlarm from another alarm entity
	 * 
	 * @param pAlarmProperties
	 *            the alarm entity to copy the values from
	 * @param pEvent
	 *            the event the alarm belongs to -> is needed for later updating
	 * @throws IOException
	 */
	public SyncAlarm(Element pAlarmProperties, VEvent pEvent) throws IOException {
		// addChild reads getPriority and getOrder, so any element that is not Prioritized is
		// refused here.
		if (!(pAlarmProperties instanceof Prioritized)) {
			throw new IOException("incompatible syncClass");
		}
		// State 6 marks an alarm that is not yet in the event, so isValid reports false and
		// pushToEvent writes it.
		state = 6;
		event = pEvent;
		addChild(pAlarmProperties);

		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + minutes + "   " + actionType);
	}

	/**
	 * Reads the action code and minutes from the alarm's properties; if ACTION or TRIGGER occurs
	 * more than once, the last one wins.
	 */
	public SyncAlarm(VEvent event, VAlarm pAlarm, int pState, long pStartTime, long pAllDayOffset) throws ParseException, DecodeException, MissingValueException {

		alarm = pAlarm;
		this.event = event;
		state = pState;
		// Stays 0 if there is no ACTION or its value is not recognised.
		actionType = 0; // default action
		for (PropertyWrapper prop : (ArrayList<PropertyWrapper>) pAlarm.getProperties()) {
			if ("ACTION".equalsIgnoreCase(prop.getName())) {
				String value = ((TextEntity) prop).getText();
				if ("AUDIO".equalsIgnoreCase(value)) {
					actionType = 1;
				} else if ("EMAIL".equalsIgnoreCase(value)) {
					actionType = 2; // EMail
				} else if ("DISPLAY".equalsIgnoreCase(value)) {
					actionType = 1; // Notification
				} else if ("PROCEDURE".equalsIgnoreCase(value)) {
					actionType = 1; // Notification
				} else if ("NONE".equalsIgnoreCase(value)) {
					actionType = -1; // "no alarm needed"
				}
			} else if ("TRIGGER".equalsIgnoreCase(prop.getName())) {
				String alarmTrigger = new String(((TextEntity) prop).getText());
				// Any "P" marks the duration form; dividing by -60000 turns a lead time before the
				// start into positive minutes, e.g. -600000 ms gives 10.
				if (alarmTrigger.contains("P")) {
					// duration trigger, e.g. -PT10M
					DurationFormatter alarmFormat = new DurationFormatter();
					alarmFormat.parse(alarmTrigger);
					minutes = (int) (alarmFormat.getMillis() / -60000);
				} else {
					// absolute trigger time
					Time alarmTime = new WideRangeTime(Time.getCurrentTimezone());
					alarmTime.parse(alarmTrigger);
					// Absolute form, read in the current time zone: a trigger 30 minutes before
					// pStartTime gives 30, and a trigger after the start gives a negative count.
					minutes = (int) ((pStartTime - alarmTime.toMillis(false)) / 60000);
				}
			}
		}
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + minutes + "   " + actionType);
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void addChild(Element child) {
		if (child instanceof Prioritized) {
			// Priority carries the action code and order carries the minutes, the same mapping
			// getPriority and getOrder expose.
			actionType = ((Prioritized) child).getPriority();
			minutes = ((Prioritized) child).getOrder();
		}
	}

	@Override
	public boolean hasFlag(int flag) {
		// Reports only flag 0 as set.
		return flag == 0;
	}

	@Override
	public int getPriority() {
		return actionType;
	}

	@Override
	public boolean matches(Element compareTo) {
		return isCompatible(compareTo) && ((Prioritized) compareTo).getPriority() == actionType;
	}

	@Override
	public int getOrder() {
		return minutes;
	}

	@Override
	public boolean isCompatible(Element compareTo) {
		// Two alarms are compatible when their keys are equal, so the action code and the minutes
		// must both agree.
		return compareTo instanceof Prioritized && getParameter().equals(compareTo.getParameter());
	}

	@Override
	public String getGroup() {
		return null;
	}

	/**
	 * the shadow part of alarms...
	 */
	@Override
	public String getParameter() {
		// For example, action 1 with 15 minutes gives
		// "org.dmfs.sync.entities.calendar.SyncAlarm1x15".
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(actionType) + "x" + Integer.toString(minutes);
	}

	@Override
	public int getCount() {
		return state;
	}

	@Override
	public boolean isValid() {
		// Returns true only when nothing is pending, and then releases both references; after that
		// pushToEvent has no event and cannot write or remove.
		if (dirty || (state == 6) || markedForRemoval) {
			return false;
		} else {
			alarm = null;
			event = null;
			return true;
		}
	}

	/**
	 * Returns true when the event was changed; removal is checked before update.
	 */
	public boolean pushToEvent() throws InstantiationException, ComponentException, PropertyException, ValueException {

		TextEntity tmpEntity = null;
		if (markedForRemoval) {
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + minutes);
			if (event != null && alarm != null) {
				event.removeSubComponent(alarm);
			}
			markedForRemoval = false;
			return true;
		} else if (dirty || (state == 6)) {
			if (event != null) {
				// With the zero-alarm setting on, an alarm at start time is skipped and stays
				// dirty.
				if (SyncAdapter.removeZeroAlarms && minutes == 0) {
					// if this setting is enabled don't push zero alarms just return false
					return false;
				} else {
					switch (actionType) {
					// Returns before touching the event, so dirty and state stay as they are.
					case 2:
					case 3:
						// alarms of these types are not pushed
						return false;
					}
					Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + minutes);
					if (alarm == null) {
						alarm = (VAlarm) ComponentFactory.createComponent("VALARM");
						event.addSubComponent(alarm);
					}
					// replace any existing trigger
					for (PropertyWrapper t : (List<PropertyWrapper>) alarm.getPropertiesNamed("TRIGGER")) {
						alarm.removeProperty(t);
					}
					DurationFormatter alarmFormat = new DurationFormatter();
					// Negated so positive minutes become a duration before the start, e.g. 15
					// gives -900000 ms. The product is computed as long.
					alarmFormat.setMillis(minutes * 60L * -1000);
					tmpEntity = (TextEntity) VAlarm.createEntity("", "TRIGGER", alarmFormat.toString());
					tmpEntity.setParameter("VALUE", "DURATION");
					alarm.addProperty(tmpEntity);

					switch (actionType) {
					// Overwrites the duration trigger with a fixed DATE-TIME trigger and flags the
					// alarm as a default alarm.
					case -1:
						alarm.replaceProperty(VAlarm.createEntity("", "ACTION", "NONE"));
						tmpEntity = (TextEntity) VAlarm.createEntity("", "TRIGGER", "19760401T005545Z");
						tmpEntity.setParameter("VALUE", "DATE-TIME");
						alarm.replaceProperty(tmpEntity);
						alarm.replaceProperty(VAlarm.createEntity("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
						break;
					case 0:
					// Other codes leave ACTION as it is.
					case 1:
						alarm.replaceProperty(VAlarm.createEntity("", "ACTION", "DISPLAY"));
						break;
					}
					@SuppressWarnings("unchecked")
					List<PropertyWrapper> descrProps = alarm.getPropertiesNamed("DESCRIPTION");
					// DESCRIPTION is added only when missing, so an existing text is kept.
					if (descrProps.size() == 0) {
						alarm.addProperty(VAlarm.createEntity("", "DESCRIPTION", "Default Event Notification"));
					}
					descrProps = alarm.getPropertiesNamed("X-WR-ALARMUID");
					// A random UID is added only when missing, so repeated pushes keep the same
					// id.
					if (descrProps.size() == 0) {
						alarm.addProperty(VAlarm.createEntity("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
					}
					dirty = false;
					// Clean with state 1, so isValid can now return true.
					state = 1;
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

}
