/*
 * Keeps a list preference's summary showing the label of its newly chosen value.
 */
package org.dmfs.authenticator;

import android.preference.ListPreference;
import android.preference.Preference;

final class SummaryUpdateListener implements Preference.OnPreferenceChangeListener
{
	/**
	 * The {@link SetupOptionsActivity} this listener belongs to.
	 */
	final SetupOptionsActivity setupActivity;


	SummaryUpdateListener(SetupOptionsActivity aActivity)
	{
		this.setupActivity = aActivity;
	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference instanceof ListPreference)
		{
			ListPreference list = (ListPreference) preference;
			// Maps the new value to its position among the entry values and shows the entry at
			// that same position; returning true lets the change be stored.
			int entry = list.findIndexOfValue((String) newValue);
			list.setSummary(list.getEntries()[entry]);
		}

		return true;
	}

}
