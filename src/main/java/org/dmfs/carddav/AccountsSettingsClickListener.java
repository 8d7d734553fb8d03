/*
 * Opens an accounts screen when its preference is clicked. It first creates a context for another
 * installed package, including its code and ignoring security checks, loads an activity class
 * through that context's class loader and starts it. If that package, class or activity can't be
 * found, it falls back to the system sync settings screen. The settings activity it holds serves
 * both as the source of that context and as the launcher.
 */
package org.dmfs.carddav;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

final class AccountsSettingsClickListener implements OnPreferenceClickListener
{
	final GlobalSettingsEditor editor;


	AccountsSettingsClickListener(GlobalSettingsEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public final boolean onPreferenceClick(Preference preference)
	{
		try
		{
			/*
			 * On Motorola/Blur this works.
			 */
			Context context = this.editor.createPackageContext("com.motorola.blur.setup", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			Class<?> clazz = context.getClassLoader().loadClass("com.motorola.blur.settings.AccountsAndServicesPreferenceActivity");

			Intent i = new Intent(context, clazz);
			this.editor.startActivity(i);
		}
		catch (ActivityNotFoundException | NameNotFoundException | ClassNotFoundException e)
		{
			/*
			 * On other devices we have to use the standard intent.
			 */
			this.editor.startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
		}
		// Returning true marks the click as handled either way.
		return true;
	}
}
