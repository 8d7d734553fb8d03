/*
 * Builds the XML body of a CalDAV calendar-query REPORT. createEntity writes a calendar-query
 * root, then an optional DAV limit, then an optional prop list built from the collected
 * properties, then the filter element given to setFilter. The Depth header is set to 1 when the
 * report is constructed.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;

/**
 * A calendar-query REPORT Method.
 * 
 */
public final class CalendarQueryReport extends XmlRequest
{
	private Set properties = new HashSet();
	/**
	 * Zero or below means no limit; for example, 25 emits an nresults element with the text 25.
	 */
	private int limit = -1;
	private XmlElement filter = null;


	/**
	 * Creates a new {@link CalendarQueryReport}.
	 * 
	 * @param calendarUri
	 *            The URI of the calendar collection to query.
	 */
	public CalendarQueryReport(URI calendarUri)
	{
		super(calendarUri);
		// Depth 1 applies the query to the collection and its immediate members.
		setDefaultHeaders();
	}


	@Override
	protected HttpEntity createEntity() throws IOException
	{
		StringWriter writer = new StringWriter();
		XmlWriter xmls = new XmlWriter(writer);

		xmls.registerNamespace("urn:ietf:params:xml:ns:caldav");
		xmls.registerNamespace("DAV:");

		// create the request
		XmlElement query = new XmlElement("urn:ietf:params:xml:ns:caldav", "calendar-query");
		xmls.setRootElement(query);

		if (limit > 0)
		{
			query.addChild(new XmlElement("DAV:", "limit").addChild(new XmlElement("DAV:", "nresults").addText(Integer.toString(limit))));
		}

		// When no properties were added, no prop element is written at all.
		if (properties.size() > 0)
		{
			XmlElement prop = new XmlElement("DAV:", "prop");

			for (Iterator props = properties.iterator(); props.hasNext();)
			{
				DavProperty p = (DavProperty) props.next();
				prop.addChild(new XmlElement(p.getNamespace(), p.getLocalName()));
			}
			query.addChild(prop);
		}

		// add the filter element
		if (filter != null)
		{
			// Without a call to setFilter, the request carries no filter element.
			query.addChild(filter);
		}

		xmls.close();
		return new StringEntity(writer.toString(), "UTF-8");
	}


	/**
	 * Adds a single property to this report.
	 * 
	 * @param property
	 *            The {@link DavProperty} to add.
	 */
	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}


	public void setFilter(XmlElement filter)
	{
		// Replaces any previously set filter, and passing null omits it.
		this.filter = filter;
	}


	@Override
	public void setDefaultHeaders()
	{
		setHeader("Depth", Integer.toString(1));
	}

}
