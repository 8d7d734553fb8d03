/*
 * Lets the user edit sync options defined in a preference resource and hands them back to the
 * caller as a Bundle. On first creation, values arrive in the intent extra ending in VALUES and
 * are applied by walking the preference tree. On back the tree is walked again, and every list and
 * checkbox value is stored as a string under its key. These values are returned with RESULT_OK
 * under the same extra name.
 */
package org.dmfs.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import org.dmfs.caldav.lib.PreferenceResources;

public class SetupOptionsActivity extends PreferenceActivity
{

	private final Preference.OnPreferenceChangeListener summaryListener = new SummaryUpdateListener(this);


	/**
	 * Recurses into nested groups, and restores only ListPreference and CheckBoxPreference items;
	 * other kinds are left alone. A null bundle skips the value changes but still sets up the list
	 * summaries.
	 */
	private void restoreValues(PreferenceGroup group, Bundle values)
	{
		for (int i = 0, count = group.getPreferenceCount(); i < count; ++i)
		{
			Preference item = group.getPreference(i);
			if (item instanceof PreferenceGroup)
			{
				restoreValues((PreferenceGroup) item, values);
			}
			else if (item instanceof ListPreference)
			{
				ListPreference listItem = (ListPreference) item;
				String key = listItem.getKey();
				if (values != null && values.containsKey(key))
				{
					listItem.setValue(values.getString(key));
				}
				if (TextUtils.isEmpty(listItem.getSummary()))
				{
					/*
					 * the list preferences need a summary which doesn't get updated automatically but we can handle it using this listener
					 */
					listItem.setOnPreferenceChangeListener(summaryListener);
					// Shows the restored entry at once; later changes update it through
					// summaryListener.
					listItem.setSummary(listItem.getEntry());
				}
			}
			else if (item instanceof CheckBoxPreference)
			{
				CheckBoxPreference checkboxItem = (CheckBoxPreference) item;
				String key = item.getKey();
				if (values != null && values.containsKey(key))
				{
					// Checkbox values travel as strings, and Boolean.parseBoolean leaves the box
					// unchecked for anything but "true", ignoring case.
					checkboxItem.setChecked(Boolean.parseBoolean(values.getString(key)));
				}
			}
		}
	}


	/**
	 * Mirrors restoreValues: lists store their selected value and checkboxes store "true" or
	 * "false", so a saved bundle can be fed back in unchanged.
	 */
	private void saveValues(PreferenceGroup group, Bundle values)
	{
		for (int i = 0, count = group.getPreferenceCount(); i < count; ++i)
		{
			Preference item = group.getPreference(i);
			if (item instanceof PreferenceGroup)
			{
				saveValues((PreferenceGroup) item, values);
			}
			else if (item instanceof ListPreference)
			{
				ListPreference listItem = (ListPreference) item;
				values.putString(listItem.getKey(), listItem.getValue());
			}
			else if (item instanceof CheckBoxPreference)
			{
				CheckBoxPreference checkboxItem = (CheckBoxPreference) item;
				values.putString(checkboxItem.getKey(), Boolean.toString(checkboxItem.isChecked()));
			}
		}
	}


	@Override
	public void onBackPressed()
	{
		Intent result = new Intent();
		Bundle values = new Bundle();
		saveValues(getPreferenceScreen(), values);
		result.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", values);
		// The result is set before finish, and super.onBackPressed is not called, so leaving with
		// back always returns the edited values as RESULT_OK.
		setResult(RESULT_OK, result);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(PreferenceResources.syncPreferencesXml);
		/*
		 * Only restore values from the intent when freshly created. We don't need it after a configuration change.
		 */
		if (savedInstanceState == null)
		{
			Intent i = getIntent();
			restoreValues(getPreferenceScreen(), i.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES"));
		}
	}
}
