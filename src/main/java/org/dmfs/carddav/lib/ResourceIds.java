package org.dmfs.carddav.lib;

/**
 * Constants mirror four layout ids and the preference screen ids from the generated R class.
 */
public final class ResourceIds
{

    public final static int firstResourceId = R.layout.calendar_list;
    public final static int secondResourceId = R.layout.calendar_list_item;
    public final static int thirdResourceId = R.layout.main;
    public final static int fourthResourceId = R.layout.new_account;

    public final static int accountPreferences = R.xml.carddav_account_preferences;
    public final static int debugPreferences = R.xml.carddav_debug_preferences;
    public final static int setup_options = R.xml.carddav_setup_options;

}
