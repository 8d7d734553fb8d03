/*
 * Click listener that ignores every click; it keeps the given activity in PARAM_ACTIVITY, but
 * onClick never reads it.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

final class AuthenticatorNoopClickListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity PARAM_ACTIVITY;


	AuthenticatorNoopClickListener(AuthenticatorActivity activity)
	{
		PARAM_ACTIVITY = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// NOOP
	}
}
