package org.dmfs.caldav.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.provider.Settings;

/*
 * Opens the account settings of Motorola Blur devices, falls back to the system sync settings.
 */
final class BlurSettingsClickListener implements Preference.OnPreferenceClickListener
{
	final GlobalSettingsEditor activity;

	BlurSettingsClickListener(GlobalSettingsEditor globalSettingsEditor)
	{
		this.activity = globalSettingsEditor;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Each failure caught below falls back to the system sync settings.
		try
		{

			// CONTEXT_INCLUDE_CODE lets this context's class loader load the package's classes
			// below.
			Context context = this.activity.createPackageContext("com.motorola.blur.setup", Context.CONTEXT_INCLUDE_CODE
				| Context.CONTEXT_IGNORE_SECURITY);

			ClassLoader classloader = context.getClassLoader();
			// load the class
			Class clazz = classloader.loadClass("com.motorola.blur.settings.AccountsAndServicesPreferenceActivity");
			// create the intent
			Intent intent = new Intent(context, clazz);
			this.activity.startActivity(intent);

		}
		catch (ActivityNotFoundException e)
		{
			this.activity.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// the Blur setup package is not installed
			this.activity.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
		}
		catch (ClassNotFoundException e)
		{
			// the Blur settings activity could not be loaded
			this.activity.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
		}

		// Returning true marks the click as handled.
		return true;
	}
}
