package org.dmfs.carddav.lib;

/**
 * These are the XML resource IDs used by the CardDAV library.
 */
public final class XmlIds
{
	public final static int globalSettings = R.xml.carddav_global_settings;
}
