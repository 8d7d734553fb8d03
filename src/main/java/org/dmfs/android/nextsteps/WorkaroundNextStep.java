/*
 * A next step offered only on Android 4.1, or on Samsung devices with 4.2 or 4.3, and only when a
 * workaround package name is configured and that package is not installed. Its button opens the
 * store page of that package.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import org.dmfs.carddav.lib.StringIds;

/**
 * A {@link NextStep} implementation that suggests to install a workaround package on devices running Android 4.1 and on Samsung devices running Android 4.2 or 4.3, if
 * the package is not installed yet.
 * 
 */
public class WorkaroundNextStep extends NextStep
{

	public WorkaroundNextStep(Context context, Account account)
	{
		super(context, account);
	}


	@Override
	public final boolean isAvailable()
	{

		try
		{
			// && binds tighter than ||, so the Samsung check covers only the two later versions.
			// The version test short-circuits first, so the package lookup runs only on matching
			// devices with a non-empty package name; a lookup of a package that is not installed
			// throws and lands in the catch.
			return (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)
				&& "samsung".equalsIgnoreCase(Build.MANUFACTURER))
				&& !TextUtils.isEmpty(context.getString(StringIds.workaroundPackage))
				&& context.getPackageManager().getApplicationInfo(context.getString(StringIds.workaroundPackage), 0) == null;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// the workaround package is not installed
			return true;
		}
	}


	@Override
	public final String getTitle()
	{
		return context.getString(StringIds.workaroundTitle);
	}


	@Override
	public final String getMessage()
	{
		// Fills the message with the app name, the package id and the workaround name, in that
		// order.
		return context.getString(StringIds.workaroundMessage, context.getString(StringIds.appName), context.getString(StringIds.workaroundPackage),
			context.getString(StringIds.workaroundName));
	}


	@Override
	public final String getButtonText()
	{
		return context.getString(StringIds.workaroundButton);
	}


	@Override
	public final Intent getIntent()
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getString(StringIds.workaroundPackage)));
	}

}
