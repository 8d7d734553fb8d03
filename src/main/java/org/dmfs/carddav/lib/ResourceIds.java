package org.dmfs.carddav.lib;

/**
 * Constants mirror the preference screen ids from the generated R class.
 */
public final class ResourceIds
{

    public final static int accountPreferences = R.xml.carddav_account_preferences;
    public final static int debugPreferences = R.xml.carddav_debug_preferences;
    public final static int setup_options = R.xml.carddav_setup_options;

}
