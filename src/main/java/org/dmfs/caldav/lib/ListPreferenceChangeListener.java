/*
 * Updates a list preference's summary to the label of the newly chosen value. It returns true so
 * the change is kept.
 */
package org.dmfs.caldav.lib;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{

	final GlobalSettingsEditor activity;

	ListPreferenceChangeListener(GlobalSettingsEditor globalSettingsEditor)
	{
		this.activity = globalSettingsEditor;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (ListPreference.class.isInstance(preference))
		{
			ListPreference listPreference = (ListPreference) preference;
			CharSequence[] entries = listPreference.getEntries();
			// newValue must be one of this preference's entry values for the index to point into
			// entries.
			int index = listPreference.findIndexOfValue((String) newValue);
			listPreference.setSummary(entries[index]);
		}
		return true;
	}

}
