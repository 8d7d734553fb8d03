/*
 * Keeps a ListPreference's summary showing the label of the newly chosen entry instead of its
 * stored value; other preference types are left untouched.
 */
package org.dmfs.android.authenticator;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * The listener for changes in our CardDAV setup ListPreferences.
 */
final class ListSummaryChangeListener implements Preference.OnPreferenceChangeListener
{
	final SetupOptionsActivity activity;


	ListSummaryChangeListener(SetupOptionsActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			CharSequence[] lables = listPreference.getEntries();

			// findIndexOfValue gives the value's position, which indexes the parallel entries
			// array; for example value "2" at index 1 shows the second label.
			listPreference
				.setSummary(lables[listPreference.findIndexOfValue((String) newValue)]);
		}
		// Returning true lets the preference store the new value.
		return true;
	}
}
