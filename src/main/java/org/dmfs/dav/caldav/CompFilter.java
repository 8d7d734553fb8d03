package org.dmfs.dav.caldav;

import java.io.IOException;

import org.dmfs.xml.ResourceException;

/**
 * A <code>&lt;comp-filter /&gt;</code> CalDav element.
 * 
 */
public final class CompFilter extends CalDavElement
{
	/**
	 * Creates an empty <code>&lt;comp-filter /&gt;</code> element.
	 * 
	 * @param name
	 *            The name of the component to filter
	 * @throws IOException
	 * @throws ResourceException
	 */
	public CompFilter(String name) throws IOException, ResourceException
	{
		// The element lives in the CalDAV namespace supplied by CalDavElement.
		super("comp-filter");

		// The component name goes into the "name" attribute, for example "VEVENT" or "VTODO" in a
		// calendar-query filter.
		setAttribute("name", name);
	}


	/**
	 * Adds a filter for a sub-component.
	 * 
	 * @param filter
	 *            The {@link CompFilter} of the sub-component.
	 * @return This {@link CompFilter}.
	 */
	public CompFilter addSubFilter(CompFilter filter)
	{
		addChild(filter);
		return this;
	}


	/**
	 * Restricts this filter to components in the given {@link TimeRange}.
	 */
	public void setTimeRange(TimeRange range)
	{
		addChild(range);
	}

}
