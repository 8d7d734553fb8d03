package org.dmfs.android.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import org.dmfs.carddav.lib.ResourceIds;

/**
 * Generic Activity that displays a preference screen with specified arguments.
 * 
 * It reads the values from the bundle extra of the associated intent (extra with key SetupOptionsActivity.VALUES), sets the list, check box and edit text
 * preferences accordingly and adds a change listener to the lists.
 * 
 * Finally, when finished, i.e. onBackPressed, the preferences are serialized and returned as result in the bundle extra with key SetupOptionsActivity.VALUES.
 * 
 */
public class SetupOptionsActivity extends PreferenceActivity
{
	/*
	 * Change Listener for Lists that updates the displayed summary according to the current selection.
	 * 
	 */
	private final Preference.OnPreferenceChangeListener changeListener = new ListSummaryChangeListener(this);


	/**
	 * Restores the preferences of a preference group.
	 * 
	 * @param group
	 *            The {@link PreferenceGroup} holding the preferences.
	 * @param values
	 *            A {@link Bundle} containing previously set values or null.
	 */
	private void loadPreferences(PreferenceGroup group, Bundle values)
	{
		int count = group.getPreferenceCount();
		for (int i = 0; i < count; ++i)
		{
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup)
			{
				// Nested groups are walked recursively, so preferences inside categories are
				// restored too.
				loadPreferences((PreferenceGroup) p, values);
			}
			else if (p instanceof ListPreference)
			{
				ListPreference pref = (ListPreference) p;
				String key = pref.getKey();

				// A null bundle or a missing key leaves the resource default in place.
				if (values != null && values.containsKey(key))
				{
					pref.setValue(values.getString(key));
				}

				// Only list preferences without a summary of their own get the listener, which
				// keeps the summary showing the selected entry.
				if (TextUtils.isEmpty(pref.getSummary()))
				{
					pref.setOnPreferenceChangeListener(changeListener);
					pref.setSummary(pref.getEntry());
				}
			}
			else if (p instanceof CheckBoxPreference)
			{
				CheckBoxPreference pref = (CheckBoxPreference) p;
				String key = p.getKey();

				if (values != null && values.containsKey(key))
				{
					// Booleans travel as strings. Anything other than "true", ignoring case, reads
					// as false.
					pref.setChecked(Boolean.parseBoolean(values.getString(key)));
				}
			}
			else if (p instanceof EditTextPreference)
			{
				EditTextPreference pref = (EditTextPreference) p;
				String key = p.getKey();

				if (values != null && values.containsKey(key))
				{
					pref.setText(values.getString(key));
				}
			}
		}
	}


	/**
	 * Saves the preferences to a bundle.
	 * 
	 * @param group
	 *            The {@link PreferenceGroup} holding the preferences.
	 * @param values
	 *            The {@link Bundle} to store the values in.
	 */
	private void savePreferences(PreferenceGroup group, Bundle values)
	{
		int count = group.getPreferenceCount();
		for (int i = 0; i < count; ++i)
		{
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup)
			{
				savePreferences((PreferenceGroup) p, values);
			}
			else if (p instanceof ListPreference)
			{
				ListPreference pref = (ListPreference) p;
				// Every value is stored as a string, matching what loadPreferences reads back.
				values.putString(pref.getKey(), pref.getValue());
			}
			else if (p instanceof CheckBoxPreference)
			{
				CheckBoxPreference pref = (CheckBoxPreference) p;
				values.putString(pref.getKey(), Boolean.toString(pref.isChecked()));
			}
			else if (p instanceof EditTextPreference)
			{
				EditTextPreference pref = (EditTextPreference) p;
				values.putString(pref.getKey(), pref.getText());
			}
		}
	}


	@Override
	public void onBackPressed()
	{
		Intent res = new Intent();
		// put options in a bundle as a single extra
		Bundle options = getIntent().getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
		savePreferences(getPreferenceScreen(), options);
		res.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
		// Back always returns RESULT_OK, and finish() takes the place of the default back
		// handling.
		setResult(RESULT_OK, res);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(ResourceIds.setup_options);

		// The intent's values are applied only on first creation, so a recreated activity keeps
		// its current state.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			loadPreferences(getPreferenceScreen(), intent.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES"));
		}
	}
}
