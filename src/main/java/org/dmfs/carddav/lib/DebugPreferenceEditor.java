/*
 * Builds the debug settings screen: a checkbox that switches file logging, and under the log-files
 * category one clickable entry for each log file that Logger lists. prefs is package-visible so
 * LogLevelChangeListener can write the level into it. All file entries share one
 * LogFileClickListener.
 */
package org.dmfs.carddav.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import org.dmfs.log.Logger;

public class DebugPreferenceEditor extends PreferenceActivity
{
	SharedPreferences prefs;
	Preference.OnPreferenceClickListener fileClickListener = new LogFileClickListener(this);


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Uses the file name that the framework uses for this package's default shared
		// preferences, so the level written here is the one default preferences return.
		prefs = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);

		addPreferencesFromResource(ResourceIds.debugPreferences);
		CheckBoxPreference logToFile = (CheckBoxPreference) findPreference("debug_options_log_to_file");
		// file logging is off at level 8
		logToFile.setChecked(Integer.parseInt(prefs.getString("file_log_level", String.valueOf(8))) != 8);
		logToFile.setOnPreferenceChangeListener(new LogLevelChangeListener(this));

		String[] logfiles = Logger.listLogFiles(this);
		// A null or empty list adds no entries.
		if (logfiles != null && logfiles.length > 0)
		{
			PreferenceCategory category = (PreferenceCategory) findPreference("debug_options_log_files");

			for (String logfile : logfiles)
			{
				Preference logFilePreference = new Preference(this);
				// The title is the file name that LogFileClickListener uses to open the log.
				logFilePreference.setTitle(logfile);
				logFilePreference.setOnPreferenceClickListener(fileClickListener);
				category.addPreference(logFilePreference);
			}
		}
	}
}
