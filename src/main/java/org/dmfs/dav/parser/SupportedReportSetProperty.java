/*
 * Collects the report names advertised in a DAV: supported-report-set. It descends through
 * supported-report-set, supported-report, report and then the report's single child element, as
 * states 0 to 4. Elements off that path are ignored, while any element under the report's child
 * throws.
 */
package org.dmfs.dav.parser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the supported report set of a dav resource.
 */
public class SupportedReportSetProperty extends DavProperty
{

	static
	{
		register(getName(), "DAV:", SupportedReportSetProperty.class);
	}

	private int state = 0;
	private Set reports = new HashSet();


	public SupportedReportSetProperty()
	{
		super(getName());
	}


	public static String getName()
	{
		return "supported-report-set";
	}


	public final void handleEndTag(String uri, String name) throws SAXException
	{
		switch (state)
		{
			case 4:
				// Any end tag leaves the report's child, whatever its name.
				state = 3;
				break;

			case 3:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("report"))
				{
					state = 2;
				}
				break;

			case 2:
				if (uri.equals("DAV:")
					&& name.equalsIgnoreCase("supported-report"))
				{
					state = 1;
				}
				break;

			case 1:
				if (uri.equals("DAV:")
					&& name.equalsIgnoreCase(getName()))
				{
					state = 0;
				}
				break;

			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");
		}
	}


	public final void handleStartTag(String uri, String name, Attributes attributes)
		throws SAXException
	{
		switch (state)
		{
			case 4:
				throw new SAXException("unxecpected child node of report");

			case 3:
				// Stores the bare local name with no namespace and no lowercasing. A CalDAV
				// calendar-multiget report is kept as "calendar-multiget", and reports with the
				// same name in different namespaces collapse into one entry.
				reports.add(name);
				state = 4;
			break;

			case 2:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("report"))
				{
					state = 3;
				}
				break;

			case 1:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("supported-report"))
				{
					state = 2;
				}
				break;

			case 0:
				if (uri.equals("DAV:") && name.equalsIgnoreCase(getName()))
				{
					state = 1;
				}
				break;
		}
	}


	public final void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (SupportedReportSetProperty.class.isInstance(p))
		{
			// Adds to the existing reports rather than replacing them.
			reports.addAll(((SupportedReportSetProperty) p).reports);
		}
	}


	public final void handleText(char[] ch, int start, int length)
	{
		// unused
	}


	public final Iterator getReports()
	{
		return reports.iterator();
	}

}
