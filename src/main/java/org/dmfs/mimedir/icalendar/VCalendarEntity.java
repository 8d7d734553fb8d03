/*
 * Wraps a MimeDirProperty as an iCalendar entity, registering itself as the property's parameter
 * name mapper and passing parameter reads and writes straight to the wrapped property.
 */
package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.NameMapper;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.error.ValueException;

/**
 * Base class for iCal-Entities
 * 
 * 
 */
public class VCalendarEntity extends PropertyWrapper implements NameMapper {

	VCalendarEntity(MimeDirProperty property) {
		super(property);

		// The property receives this wrapper as its mapper, and mapName below returns null for
		// every name it is given.
		this.property.mapParameterNames(this);
	}

	/**
	 * Map non-standard parameter names.
	 */
	public final String mapName(String from) {
		return null;
	}
	
	public final String getParameter(String name) {
		return property.getParameter(name);
	}
	
	public final void setParameter(String name, String value) throws ValueException {
		property.setParameter(name, value);
	}
}
