/*
 * Dialog button listener for an "ignore" choice that takes no action on click.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

/**
 * does nothing...
 * 
 */
final class OAuthDialogIgnoreListener implements DialogInterface.OnClickListener
{
	/**
	 * Kept from the constructor but never used by onClick.
	 */
	final OAuthAuthenticatorActivity activity;


	OAuthDialogIgnoreListener(OAuthAuthenticatorActivity oAuthAuthenticatorActivity)
	{
		activity = oAuthAuthenticatorActivity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
