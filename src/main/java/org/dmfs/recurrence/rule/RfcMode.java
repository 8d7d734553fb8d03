package org.dmfs.recurrence.rule;

/**
 * How strictly a {@link RecurrenceRule} is parsed.
 */
public enum RfcMode
{
	/**
	 * Every part must be valid according to RFC 5545.
	 */
	RFC5545_STRICT,

	/**
	 * Names are case-insensitive, empty, unknown and invalid parts are dropped, as far as FREQ remains.
	 */
	RFC2445_LAX;
}
