/*
 * Sets a list preference's summary to the visible label of the value just chosen, by finding the
 * value's index among the entry values and taking the entry at that index. Returning true lets the
 * change be stored.
 */
package org.dmfs.carddav;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

final class SummaryUpdateListener implements OnPreferenceChangeListener
{
	final GlobalSettingsEditor editor;


	SummaryUpdateListener(GlobalSettingsEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (ListPreference.class.isInstance(preference))
		{
			ListPreference listPreference = (ListPreference) preference;
			listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) newValue)]);
		}
		return true;
	}
}
