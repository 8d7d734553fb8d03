package org.dmfs.caldav.lib;

/**
 * The preference resource IDs.
 */

final public class PreferenceResources
{

	/**
	 * Hard-coded resource ids. They have to match the app's generated resources.
	 */
	public final static int accountPreferencesXml = 2130968577;

	public final static int syncPreferencesXml = 2130968579;

	/**
	 * The preference screen shown by the global settings.
	 */
	public final static int globalPreferencesXml = 2130968582;

}
