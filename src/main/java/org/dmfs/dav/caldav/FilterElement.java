package org.dmfs.dav.caldav;

/**
 * A <code>&lt;filter /&gt;</code> CalDav element.
 * 
 */
public final class FilterElement extends CalDavElement
{
	/**
	 * Creates an empty <code>&lt;filter /&gt;</code> element.
	 */
	public FilterElement()
	{
		// An empty filter element; callers add CompFilter children to it before passing it to
		// CalendarQueryReport.setFilter.
		super("filter");
	}


	/**
	 * Adds a <code>&lt;comp-filter /&gt;</code> to this filter.
	 */
	public void addCompFilter(CompFilter filter)
	{
		addChild(filter);
	}

}
