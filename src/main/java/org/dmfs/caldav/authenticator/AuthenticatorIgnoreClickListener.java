/*
 * Dialog click listener whose onClick does nothing; the activity passed to the constructor is
 * stored but not used by onClick.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class AuthenticatorIgnoreClickListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity PARAM_ACTIVITY;


	AuthenticatorIgnoreClickListener(AuthenticatorActivity activity)
	{
		PARAM_ACTIVITY = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// ignore
	}
}
