package org.dmfs.dav.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract SAX handler. {@link MultistatusParser} and {@link DavResponse} are derived from this class.
 */
public abstract class DavHandler extends DefaultHandler
{
	/**
	 * Redeclared abstract so each subclass must handle text and tags instead of inheriting
	 * DefaultHandler's no-op methods.
	 */
	@Override
	public abstract void characters(char[] ch, int start, int length);


	@Override
	public abstract void endElement(String uri, String name, String qName)
		throws SAXException;


	@Override
	public abstract void startElement(String uri, String name, String qName,
		Attributes attributes) throws SAXException;
}
