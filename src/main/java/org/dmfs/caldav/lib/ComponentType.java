package org.dmfs.caldav.lib;

/**
 * The component types a CalendarItem can contain.
 * <ol>
 * <li><b>VTODO:</b> tasks.</li>
 * <li><b>VEVENT:</b> events.</li>
 * </ol>
 */
enum ComponentType
{
	/**
	 * Read through CalendarItem.hasComponentType to drop items whose sync type is disabled.
	 */
	VTODO,
	VEVENT;
}
