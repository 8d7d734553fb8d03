package org.dmfs.caldav.lib;

import android.preference.Preference;

final class SettingsClickListener implements Preference.OnPreferenceClickListener
{
	final GlobalSettingsEditor activity;

	SettingsClickListener(GlobalSettingsEditor globalSettingsEditor)
	{
		this.activity = globalSettingsEditor;
	}

	/**
	 * Calls addAccount on the editor; true marks the click as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		this.activity.addAccount();
		return true;
	}
}
