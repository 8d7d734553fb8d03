package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;

/**
 * A REPORT Method to retrieve multiple events or todos in a single multi get report.
 * 
 */
public final class CalendarMultigetReport extends XmlRequest
{
	/**
	 * A HashSet drops properties that are equal, so each one is requested once in any order.
	 */
	private Set properties = new HashSet();
	private List hrefs = new ArrayList();


	/**
	 * Creates a new {@link CalendarMultigetReport}.
	 * 
	 * @param calendarUri
	 *            The URI of the calendar collection to query.
	 */
	public CalendarMultigetReport(URI calendarUri)
	{
		super(calendarUri);
	}

	
	@Override
	protected HttpEntity createEntity() throws IOException
	{
		StringWriter writer = new StringWriter();
		XmlWriter xmls = new XmlWriter(writer);

		// Both namespaces are registered before any element is written, so the writer can use them
		// for the root and its children.
		xmls.registerNamespace("urn:ietf:params:xml:ns:caldav");
		xmls.registerNamespace("DAV:");

		// create the request

		// create the prop requests
		XmlElement mget = new XmlElement("urn:ietf:params:xml:ns:caldav", "calendar-multiget");
		xmls.setRootElement(mget);

		// The prop element is written only when at least one property was added.
		if (properties.size() > 0)
		{
			XmlElement prop = new XmlElement("DAV:", "prop");

			for (Iterator props = properties.iterator(); props.hasNext();)
			{
				DavProperty p = (DavProperty) props.next();
				prop.addChild(new XmlElement(p.getNamespace(), p.getLocalName()));
			}
			mget.addChild(prop);
		}

		// finally add the hrefs, using only their raw paths
		for (Iterator hrefs = this.hrefs.iterator(); hrefs.hasNext();)
		{
			String href;

			// Every entry passed to addHrefs has to be a String, because this cast is outside the
			// try block.
			href = (String) hrefs.next();
			try
			{
				href = new URI(href).getRawPath();
				mget.addChild(new XmlElement("DAV:", "href").addText(href));
			}
			catch (Exception e)
			{
			}
		}

		xmls.close();
		return new StringEntity(writer.toString(), "UTF-8");
	}


	/**
	 * Adds a list of HREF strings to this report. Only the raw path of each HREF is used.
	 * 
	 * @param hrefs
	 *            A {@link List} of HREFs
	 */
	public void addHrefs(List hrefs)
	{
		// The entries are copied into this report's own list, so later changes to the caller's
		// list are not included.
		this.hrefs.addAll(hrefs);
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
}
