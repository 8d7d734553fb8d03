/*
 * Maps the debug screen's file-logging checkbox to the file_log_level string in the editor's
 * shared preferences, and accepts every change.
 */
package org.dmfs.carddav.lib;

import android.content.SharedPreferences;
import android.preference.Preference;

final class LogLevelChangeListener implements Preference.OnPreferenceChangeListener
{
	final DebugPreferenceEditor editor;


	LogLevelChangeListener(DebugPreferenceEditor debugPreferenceEditor)
	{
		super();
		this.editor = debugPreferenceEditor;
	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// level 2 logs everything to file, level 8 turns file logging off
		SharedPreferences.Editor editor = this.editor.prefs.edit();
		// The change value of a checkbox is a Boolean: checked stores "2", unchecked stores "8".
		editor.putString("file_log_level", (Boolean) newValue ? String.valueOf(2) : String.valueOf(8));
		// commit writes synchronously, so the level is saved before this method returns.
		editor.commit();
		return true;
	}
}
