/*
 * Keeps preference summaries in step with edits on the account settings screen and links the
 * conflict-policy list to the read-only checkbox of the owning editor. It returns true for every
 * change, so each new value is accepted and stored by the preference itself.
 */
package org.dmfs.carddav.lib;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

final class AccountPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
	final AccountPreferenceEditor editor;


	AccountPreferenceChangeListener(AccountPreferenceEditor accountPreferenceEditor)
	{
		super();
		this.editor = accountPreferenceEditor;
	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (ListPreference.class.isInstance(preference))
		{
			// if it's a list preference, set the summary to reflect the newly selected value
			ListPreference list = (ListPreference) preference;
			// Looks up the display entry that belongs to the newly chosen value, so the summary
			// shows the label rather than the raw stored value.
			list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
		}
		else if (EditTextPreference.class.isInstance(preference))
		{
			((EditTextPreference) preference).setSummary((String) newValue);
		}
		else if (CheckBoxPreference.class.isInstance(preference))
		{
			CheckBoxPreference checkbox = (CheckBoxPreference) preference;
			if (checkbox == editor.readOnly)
			{
				// Checking read-only disables the conflict-policy choice and unchecking enables it
				// again; onCreate sets the same state when the screen opens.
				editor.conflictPolicy.setEnabled(!(Boolean) newValue);
			}
		}
		return true;
	}
}
