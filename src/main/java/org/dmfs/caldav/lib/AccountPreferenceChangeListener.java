package org.dmfs.caldav.lib;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Updates the summaries of changed preferences, warns about short sync intervals and enables or disables the long term sync preference.
 */
final class AccountPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{

	final AccountPreferenceEditor editor;


	AccountPreferenceChangeListener(AccountPreferenceEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public final boolean onPreferenceChange(Preference p, Object value)
	{
		if (ListPreference.class.isInstance(p))
		{
			// change the list item's value and display the correct rendering
			ListPreference list = (ListPreference) p;
			// The value must be one of the list's entry values. An unknown value gives index -1
			// and an exception.
			list.setSummary(list.getEntries()[list.findIndexOfValue((String) value)]);

			if (list == editor.syncInterval)
			{
				// A non-numeric value skips the warning, and the change is still accepted.
				try
				{
					// if sync interval is less than 10 minutes we show a warning
					long syncInterval = Long.parseLong((String) value);

					// Values are milliseconds, so 600000 is ten minutes. For example, "300000"
					// triggers the warning.
					if (syncInterval < 600000)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(editor);
						builder.setTitle(StringIds.warningTitle);
						builder.setMessage(StringIds.warningMessage);
						builder.setCancelable(true);
						builder.setNeutralButton(StringIds.buttonDismiss, new DismissClickListener(this));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.show();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		else if (EditTextPreference.class.isInstance(p))
		{
			((EditTextPreference) p).setSummary((String) value);
		}
		else if (CheckBoxPreference.class.isInstance(p))
		{
			if (((CheckBoxPreference) p) == editor.syncAuto)
			{
				if (editor.longTermSync != null)
				{
					// Long-term sync can only be enabled while automatic sync is on.
					editor.longTermSync.setEnabled((Boolean) value);
				}
			}
		}
		// Every change is accepted.
		return true;
	}
}
